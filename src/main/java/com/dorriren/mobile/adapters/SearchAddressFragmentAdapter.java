/*
 * Binds address search results to list rows. It reuses a recycled row when one is given, fills in
 * the name, and fills a second line with the postal code and city.
 */
package com.dorriren.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorriren.mobile.R;
import com.dorriren.mobile.model.Address;

import java.util.List;

/**
 * One row per address: its name, and below it the postal code and city when known.
 */
public class SearchAddressFragmentAdapter extends ArrayAdapter<Address> {
    /**
     * The row layout inflated for each new row; it must contain SearchAddressItemName and
     * SearchAddressItemCity.
     */
    private int resource;

    public SearchAddressFragmentAdapter(Context context, int resource, List<Address> addresses) {
        super(context, resource, addresses);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        Address address = getItem(position);
        ((TextView) view.findViewById(R.id.SearchAddressItemName)).setText(address.getName());

        // Example: postal code "28013" and city "Madrid" give "28013 Madrid"; either one alone
        // gives just that value, and trim() drops the leading space when only the city is known.
        String city = "";
        if (address.getPostalCode() != null) city = address.getPostalCode();
        if (address.getCity() != null) city = (city + " " + address.getCity()).trim();
        TextView cityView = (TextView) view.findViewById(R.id.SearchAddressItemCity);
        cityView.setText(city);
        // GONE when both are missing, so a recycled row does not keep the previous address's
        // second line or its space.
        cityView.setVisibility(city.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
