/*
 * Lets the user pick an address from their favourites or from remote search results. One addresses
 * list backs the adapter: favourites fill it while the query has two characters or fewer, and
 * SearchAddressAsynctask results replace it through searchAddressDone for longer queries. Picking
 * an item saves it as a favourite, then, by the option passed in the arguments, either centers the
 * map or sets the current request's address through MainActivity.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorriren.mobile.adapters.SearchAddressFragmentAdapter;
import com.dorriren.mobile.asynctasks.SearchAddressAsynctask;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import java.util.ArrayList;

public class SearchAddressFragment extends Fragment {

    /**
     * Argument key whose int value, FROM_MAP or FROM_REQUEST, decides what an item click does.
     */
    public static final String SELECTED_OPTION = "selected_option";
    public static final int FROM_MAP = 0;
    public static final int FROM_REQUEST = 1;

    private ListView searchAddressListView;
    private SearchAddressFragmentAdapter searchAddressFragmentAdapter;
    private EditText searchEditText;
    private ImageView closeImageView;
    /**
     * Stays 0, FROM_MAP, when no arguments were given.
     */
    private int selectedOption;
    private SearchAddressAsynctask searchTask;
    /**
     * The adapter is built on this same list, so its contents are changed in place with clear and
     * addAll and then announced with notifyDataSetChanged.
     */
    private ArrayList<Address> addresses = new ArrayList<Address>();

    private OnClickListener backListener = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    Utils.hideKeyboard(searchEditText, getActivity());
	    ((MainActivity) getActivity()).goBack();
	}
    };

    private OnClickListener removeTextListener = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    searchEditText.setText("");
	}
    };

    public SearchAddressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// A fragment restored by the framework gets its arguments back without setArguments.
	if (getArguments() != null) selectedOption = getArguments().getInt(SELECTED_OPTION);
    }

    @Override
    public void setArguments(Bundle bundle) {
	super.setArguments(bundle);
	// Assumes a non-null bundle; the option is read at once so it is set even before onCreate.
	selectedOption = bundle.getInt(SELECTED_OPTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = null;

	view = inflater.inflate(R.layout.search_address_fragment, container, false);
	eventsDefinition(view);

	return view;
    }

    private void eventsDefinition(View view) {
	// Favourites fill the list before the adapter is created, so the screen opens showing them.
	loadFavouriteAdresses();

	searchAddressListView = (ListView) view.findViewById(R.id.SearchAddressListView);
	searchAddressFragmentAdapter = new SearchAddressFragmentAdapter(getActivity(), R.layout.search_address_item, addresses);
	searchAddressListView.setAdapter(searchAddressFragmentAdapter);
	searchAddressListView.setOnItemClickListener(itemClickListener);

	closeImageView = (ImageView) view.findViewById(R.id.SearchAddressCloseImageView);
	closeImageView.setOnClickListener(removeTextListener);

	searchEditText = (EditText) view.findViewById(R.id.SearchAddressEditText);
	Address address = DataModel.getInstance().getSelectedAddress();
	if (address != null && address.getName() != null && !address.getName().isEmpty()) {
	}

	searchEditText.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    }

	    @Override
	    public void afterTextChanged(Editable editable) {

		// The clear icon is shown only while there is text to clear.
		if (editable.toString().length() == 0) {
		    closeImageView.setVisibility(View.GONE);
		} else {
		    closeImageView.setVisibility(View.VISIBLE);
		}

		// A search still running for an earlier text is stale: it is cancelled, so its results
		// never arrive.
		if (searchTask != null) {
		    searchTask.cancel(false);
		}

		// Search remotely after more than two characters, otherwise show favourites
		if (editable.toString().length() > 2) {
		    searchTask = new SearchAddressAsynctask(SearchAddressFragment.this);
		    searchTask.execute(editable.toString());
		} else {
		    // Example: deleting from "abc" down to "ab" shows favourites again, and the earlier
		    // search was cancelled above.
		    loadFavouriteAdresses();
		    searchAddressFragmentAdapter.notifyDataSetChanged();
		}
	    }
	});

	LinearLayout layout = (LinearLayout) view.findViewById(R.id.SearchAddressBack);
	layout.setOnClickListener(backListener);
    }

    private void loadFavouriteAdresses() {

	addresses.clear();
	User user = DataModel.getInstance().getUser();
	if (user != null) {
	    addresses.addAll(user.getFavouriteAdresses());
	}
    }

    private void saveFavouriteAddress(Address address) {

	User user = DataModel.getInstance().getUser();
	if (user != null) {
	    ArrayList<Address> favouriteAddresses = user.getFavouriteAdresses();

	    if (!existFavouriteAddress(address)) {
		// Favourites are capped at ten: when full, the last entry is dropped and the new one goes
		// to the front, keeping the count at ten. An address whose name is already listed changes
		// nothing and is not saved again.
		if (favouriteAddresses.size() == 10) {
		    favouriteAddresses.remove(favouriteAddresses.size() - 1);
		}

		favouriteAddresses.add(0, address);

		DataModel.getInstance().saveUser(user);
	    }
	} else {
	    // Without a stored user, a new one holding only this address is saved.
	    User newUser = new User();
	    newUser.getFavouriteAdresses().add(address);

	    DataModel.getInstance().saveUser(newUser);
	}
    }

    /**
     * Matches by name with equals, so the given address must have a non-null name; only called
     * when a user exists.
     */
    private boolean existFavouriteAddress(Address address) {

	boolean exist = false;

	User user = DataModel.getInstance().getUser();
	ArrayList<Address> favouriteAddresses = user.getFavouriteAdresses();
	for (Address adr : favouriteAddresses) {
	    if (address.getName().equals(adr.getName())) {
		exist = true;
		break;
	    }
	}

	return exist;
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long row) {

	    Utils.hideKeyboard(searchEditText, getActivity());

	    // The position indexes the shared list, which is what the adapter displays.
	    Address address = addresses.get(position);
	    saveFavouriteAddress(address);

	    // Any other option value only saves the favourite.
	    switch (selectedOption) {
	    case FROM_MAP:
		((MainActivity) getActivity()).centerToAddress(address);
		break;

	    case FROM_REQUEST:
		Request currentRequest = DataModel.getInstance().getCurrentRequest();
		currentRequest.setAddress(address);
		((MainActivity) getActivity()).selectRequestAddressDone();
		break;

	    default:
		break;
	    }
	}
    };

    public void searchAddressDone(ArrayList<Address> foundAddresses) {

	// A null result keeps the current list on screen.
	if (foundAddresses != null) {
	    addresses.clear();
	    addresses.addAll(foundAddresses);
	    searchAddressFragmentAdapter.notifyDataSetChanged();
	}
    }
}
