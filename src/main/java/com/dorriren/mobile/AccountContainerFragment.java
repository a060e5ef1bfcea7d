/*
 * Hosts the account section as a stack of child screens inside one container view, with the
 * account menu at the bottom of the child back stack. Each open method adds or replaces a screen
 * in R.id.FragmentContainer, records the transaction on the child back stack and runs it at once,
 * while the done methods pop one entry. Most pushed screens hide accountFragment rather than
 * removing it, so the menu keeps its state, while the profile and tutorial screens use replace
 * instead. On every back stack change the container calls onResume on one child so that child can
 * refresh what it shows.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorriren.mobile.model.DataModel;

import java.util.List;

/**
 * Contiene todo lo relacionado con la funcionalidad de pagos, cuentas e informacion accesoria
 */
public class AccountContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {

    /**
     * Every hide(accountFragment) call depends on this being set before it runs. It is set by
     * eventsDefinition on a fresh start or recovered from the child manager after a restore.
     */
    private AccountFragment accountFragment;
    /**
     * Hidden by openChangePasswordFragment, which therefore needs openProfileFragment to have run
     * first, or the restore loop in onCreateView to have found a ProfileFragment.
     */
    private ProfileFragment profileFragment;
    private TutorialFragment tutorialFragment;
    private ChangePasswordFragment changePasswordFragment;

    /**
     * Kept public and empty because the framework re-creates fragments through a no-argument
     * constructor when it restores them.
     */
    public AccountContainerFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }/*onCreate*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = null;
        // The child screens are built only on a fresh creation. When there is saved state, the
        // child manager restores them and the open methods take them back.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // attachToRoot is false because the framework attaches the returned view to container
        // itself.
        returnView = inflater.inflate(R.layout.fragment_container, container, false);
        if (savedInstanceState == null) {
            eventsDefinition(returnView);
        } else if (getChildFragmentManager().getFragments() != null) {
            // Only AccountFragment and ProfileFragment children are picked back up into fields;
            // any other restored child stays in the manager with no field pointing at it.
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof AccountFragment) accountFragment = (AccountFragment) child;
                else if (child instanceof ProfileFragment) profileFragment = (ProfileFragment) child;
            }
        }
        return(returnView);
    }/*onCreateView*/

    private void eventsDefinition(View returnView){
        //Defino los eventos
        FrameLayout frameLayout = (FrameLayout) returnView.findViewById(R.id.FragmentContainer);
        frameLayout.setPadding(0,0,0,0);
        accountFragment = new AccountFragment();
        // The account menu is itself added to the back stack, so the child back stack count starts
        // at 1 with only the menu showing. Only the enter and pop-exit animations are set; the
        // zero ids mean no animation for exit and pop-enter.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_up_in, 0, 0,  R.anim.push_down_out).add(R.id.FragmentContainer, accountFragment).show(accountFragment).addToBackStack(null).commit();
        // Runs the commit now instead of on a later main-loop pass, so accountFragment is already
        // added before any open method tries to hide it. Every open method below ends the same way
        // for the same reason.
        getChildFragmentManager().executePendingTransactions();
    }/*eventsDefinition*/

    /**
     * The payment password screen is pushed above the web screen (WEB_OPTION_PAY), so going back from it
     * lands on the web screen, not on the account screen.
     */
    public void openPayFragment(){
        // Order matters: both calls run their transaction immediately, so the web screen entry is
        // on the stack before the password screen is pushed over it.
        openWebFragment(WebFragment.WEB_OPTION_PAY);
        //Si el usuario no tiene una clave de pago de la app, se asume que es la primera ves que la ingresa
        if(!DataModel.getInstance().getUser().hasAppPaymentPassword()){
            openAppPaymentPasswordFragment();
        }
    }

    public void openBusinessFragment(){
        BusinessAccountFragment businessAccountFragment = new BusinessAccountFragment();
        Bundle args = new Bundle();
        // false selects the account variant of BusinessAccountFragment: the short layout, no route
        // row, and a save that updates the user instead of sending a request.
        args.putBoolean(BusinessAccountFragment.SHOW_ALL_FIELDS, false);
        businessAccountFragment.setArguments(args);
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(accountFragment).add(R.id.FragmentContainer, businessAccountFragment).show(businessAccountFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openBusinessFragment*/

    public void openFAQFragment(){
        openWebFragment(WebFragment.WEB_OPTION_FAQ);
    }/*openFAQFragment*/

    public void openConditionsFragment(){
        openWebFragment(WebFragment.WEB_OPTION_CONDITIONS);
    }/*openConditionsFragment*/

    public void openAppPaymentPasswordFragment(){
        AppPaymentPasswordFragment appPaymentPasswordFragment = new AppPaymentPasswordFragment();
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(accountFragment).add(R.id.FragmentContainer, appPaymentPasswordFragment).show(appPaymentPasswordFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openAppPaymentPasswordFragment*/

    /**
     * selectedOption reaches WebFragment under SELECTED_OPTION. This class passes WEB_OPTION_PAY,
     * WEB_OPTION_FAQ and WEB_OPTION_CONDITIONS.
     */
    private void openWebFragment(int selectedOption){
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(WebFragment.SELECTED_OPTION, selectedOption);
        webFragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(accountFragment).add(R.id.FragmentContainer, webFragment).show(webFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openWebFragment*/

    public void openPromoCodeFragment(){
        PromoCodeFragment promoCodeFragment = new PromoCodeFragment();
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(accountFragment).add(R.id.FragmentContainer, promoCodeFragment).show(promoCodeFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openPromoCodeFragment*/

    public void openProfileFragment(){
        profileFragment = new ProfileFragment();
        // replace removes every fragment currently added to the container, including the hidden
        // accountFragment, instead of hiding it; popping this entry reverses the transaction and
        // adds them back.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.FragmentContainer, profileFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openProfileFragment*/

    public void openTutorialFragment(){
        tutorialFragment = new TutorialFragment();
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.FragmentContainer, tutorialFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openTutorialFragment*/

    public void saveProfileDone(){
        // popBackStack is queued rather than run at once, so the previous screen returns after
        // this call ends. saveProfileDone, updateUserDone and changePasswordDone each pop exactly
        // one entry.
        getChildFragmentManager().popBackStack();
    }/*saveProfileDone*/

    public void updateUserDone(){
        getChildFragmentManager().popBackStack();
    }/*updateUserDone*/

    /**
     * Passes the logout up to the hosting activity; the cast needs that activity to be
     * MainActivity.
     */
    public void logoutDone(){
        ((MainActivity)getActivity()).logoutDone();
    }/*logoutDone*/

    public void openChangePasswordFragment(){
        changePasswordFragment= new ChangePasswordFragment();
        // Hides the profile screen rather than the account menu, so going back from the change
        // password screen lands on the profile.
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(profileFragment).add(R.id.FragmentContainer, changePasswordFragment).show(changePasswordFragment).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }/*openChangePasswordFragment*/

    public void changePasswordDone(){
        getChildFragmentManager().popBackStack();
    }/*changePasswordDone*/

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // count is the number of child back stack entries. With the menu entry at the bottom it is
        // 1 when only the menu shows, and 2 after opening FAQ, for example.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            List<Fragment> listFragments = fragmentManager.getFragments();
            // The fragment at position count - 1 in the manager's list gets onResume called by
            // hand, since showing a fragment that was hidden does not run onResume again. Null
            // entries are skipped. For AccountFragment and BusinessAccountFragment this re-reads
            // the user data into their fields.
            Fragment fragment = listFragments.get(count - 1);
            if (fragment != null){
                fragment.onResume();
            }
        }
    }/*onBackStackChanged*/

}/*AccountContainerFragment*/
