package com.fenravio.library.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.exception.InCorrectFlowException;
import com.fenravio.library.ui.fragment.CustomABMenuFragment;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Base activity that replaces the action bar with a custom view. Subclasses fill in the title, up
 * button and up to two menu items through the overridable hooks below. It can also swap in an
 * action mode view and back.
 */
public abstract class BaseActivity extends FragmentActivity {

    public enum ActionBarMenuItemType
    {
        None,
        Icon,
        Text
    }
    /**
     * Key under which the chosen language code is stored in the default shared preferences.
     */
    public static final String LANGUAGE_PREF_KEY = "SomeKey";
    protected final static String AB_CUSTOM_VIEW_ACTION_MODE_DONE = "abCustomView_Done";

    protected View mABCustomView;
    protected View mABCustomViewActionMode;
    protected HashMap<String, View> mABCustomViewMap;
    private String mCurrentABCustomViewActionModeKey;
    private boolean isABActionMode =false;
    private Fragment mPendingABMenuFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On first start nothing is stored, so the device language is used. changeLanguage then
        // writes it, so the key is present from then on.
        String languageToLoad = prefs.getString(LANGUAGE_PREF_KEY, Locale.getDefault().getLanguage());
        if (languageToLoad != null)
        {
            changeLanguage(languageToLoad);
        }
        if(useCustomViewInActionbar()){
            // setDisplayOptions(int) replaces all display flags. The home-as-up and show-home
            // settings made above do not apply when the custom view is used.
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setCustomView(getCustomViewResourceIdInActionBar());
            // The done key is the only entry the action mode map starts with, so toggling works
            // without a call to setCurrentABCustomViewActionModeKey.
            mCurrentABCustomViewActionModeKey = AB_CUSTOM_VIEW_ACTION_MODE_DONE;
            // Must run after setCustomView, because it reads the custom view back from the action
            // bar. It also stores that view as the normal view that action mode returns to.
            setupCustomViewInActionBar();
            setupCustomViewInActionBarActionMode();
            // A fragment restored in super.onCreate was attached before the custom view existed.
            if (mPendingABMenuFragment != null) {
                onAttachFragment(mPendingABMenuFragment);
            }
        }
    }

    /**
     * Lets a CustomABMenuFragment supply the first menu item of the custom action bar view.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof CustomABMenuFragment){
            CustomABMenuFragment cabmFrag = (CustomABMenuFragment) fragment;
            View cab = getActionBar().getCustomView();
            if( cab !=null){

                ActionBarMenuItemType action1T = cabmFrag.getActionBarMenu1Type();
                if(action1T!=ActionBarMenuItemType.None)
                {
                    View.OnClickListener action1L = cabmFrag.getActionBarMenu1OnClickListener();

                    if(action1T== ActionBarMenuItemType.Icon){

                        ImageButton btnAct1 = (ImageButton) cab.findViewById(R.id.btn_img_action1);
                        if(btnAct1!=null){
                            btnAct1.setImageDrawable(cabmFrag.getActionBarMenu1Drawable());
                            btnAct1.setOnClickListener(action1L);
                            btnAct1.setVisibility(View.VISIBLE);
                        }
                    }else if(action1T== ActionBarMenuItemType.Text)
                    {
                        Button btnTxtAct1 = (Button) cab.findViewById(R.id.btn_txt_action1);
                        String btnTxtAct1Val = cabmFrag.getActionBarMenu1Text();
                        if(!StringUtils.isBlank(btnTxtAct1Val)){
                            btnTxtAct1.setText(btnTxtAct1Val);
                            btnTxtAct1.setOnClickListener(action1L);
                            btnTxtAct1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else{
                // Only the last such fragment is kept, and it is replayed once.
                mPendingABMenuFragment = fragment;
            }
        }
    }


    @Override
   public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void setTitle(CharSequence title){
        super.setTitle(title);
        if(useCustomViewInActionbar()){
            TextView txtTitle  = (TextView) getActionBar().getCustomView().findViewById(R.id.ab_title);
            if(txtTitle!=null)
                txtTitle.setText(title);
        }
    }

    /**
     * Returns null when the custom view is off or the current custom view has no ab_title.
     */
    protected TextView getTitleTextView(){
        if(useCustomViewInActionbar()){
            return  (TextView) getActionBar().getCustomView().findViewById(R.id.ab_title);
        }
        return  null;
    }

    protected void setTitleVisibility(int visibility){
        if(useCustomViewInActionbar()){
            TextView txtTitle  = (TextView) getActionBar().getCustomView().findViewById(R.id.ab_title);
            if(txtTitle!=null)
               txtTitle.setVisibility(visibility);

        }
    }

    /**
     * Reports VISIBLE when the custom view is off or has no ab_title.
     */
    protected int getTitleVisibility(){
        if(useCustomViewInActionbar()){
            TextView txtTitle  = (TextView) getActionBar().getCustomView().findViewById(R.id.ab_title);
            if(txtTitle!=null)
                return txtTitle.getVisibility();

        }
        return  View.VISIBLE;
    }



    /**
     * Layout used as the custom action bar view. The layout may contain
     * btn_up, ab_title, btn_img_action1, btn_img_action2, btn_txt_action1 and btn_txt_action2.
     *
     * Override this method to return a different layout with the same ids.
     */
    protected int getCustomViewResourceIdInActionBar(){
        return R.layout.ab_layout;
    }
    /**
     * Inflates the action mode view of the action bar and wires its title and done button.
     */
    protected void setupCustomViewInActionBarActionMode(){

       mABCustomViewActionMode = LayoutInflater.from(this).inflate(
                R.layout.ab_action_mode_layout, null);
        TextView txtTitle  = (TextView) mABCustomViewActionMode.findViewById(R.id.ab_title);
        if(txtTitle!=null){
            txtTitle.setText(getActionModeDisplayTitle(AB_CUSTOM_VIEW_ACTION_MODE_DONE));
        }
        Button doneBtn = (Button) mABCustomViewActionMode.findViewById(R.id.btn_txt_action_done);
        if( doneBtn != null){
            doneBtn.setOnClickListener(getABActionModeDoneOnClickListener());
        }

    }

    /**
     * Sets up the up button, title and menu items of the custom action bar view.
     */
    protected void setupCustomViewInActionBar(){
        mABCustomView  = getActionBar().getCustomView();
        ImageButton btnUp = (ImageButton) mABCustomView.findViewById(R.id.btn_up);
        if(btnUp!=null)
        {
            if(hasParentActivity()){
                btnUp.setVisibility(View.VISIBLE);
                btnUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUpButtonPressed();
                    }
                });
            }else{
                btnUp.setVisibility(View.GONE);
            }

        }// btn_up

        TextView txtTitle  = (TextView) mABCustomView.findViewById(R.id.ab_title);
        if(txtTitle!=null){
            txtTitle.setText(getDisplayTitle());
        }

        ActionBarMenuItemType action1T = getActionBarMenu1Type();
        if(action1T!=ActionBarMenuItemType.None)
        {
            View.OnClickListener action1L = getActionBarMenu1OnClickListener();

            if(action1T== ActionBarMenuItemType.Icon){

                Drawable action1D = getActionBarMenu1Drawable();

                ImageButton btnAct1 = (ImageButton) mABCustomView.findViewById(R.id.btn_img_action1);
                if(action1D!=null){
                    btnAct1.setImageDrawable(action1D);
                    btnAct1.setOnClickListener(action1L);
                    btnAct1.setVisibility(View.VISIBLE);
                }else{
                    btnAct1.setVisibility(View.GONE);
                }
            }else if(action1T== ActionBarMenuItemType.Text)
            {
                Button btnTxtAct1 = (Button) mABCustomView.findViewById(R.id.btn_txt_action1);
                String btnTxtAct1Val = getActionBarMenu1Text();
                if(!StringUtils.isBlank(btnTxtAct1Val)){
                    btnTxtAct1.setText(btnTxtAct1Val);
                    btnTxtAct1.setOnClickListener(action1L);
                    btnTxtAct1.setVisibility(View.VISIBLE);
                }else{
                    btnTxtAct1.setVisibility(View.GONE);
                }
            }
        }// end btn action1

        ActionBarMenuItemType action2T = getActionBarMenu2Type();
        if(action2T!=ActionBarMenuItemType.None)
        {
            View.OnClickListener action2L = getActionBarMenu2OnClickListener();

            if(action2T== ActionBarMenuItemType.Icon){

                Drawable action2D = getActionBarMenu2Drawable();

                ImageButton btnAct2 = (ImageButton) mABCustomView.findViewById(R.id.btn_img_action2);
                if(action2D!=null){
                    btnAct2.setImageDrawable(action2D);
                    btnAct2.setOnClickListener(action2L);
                    btnAct2.setVisibility(View.VISIBLE);
                }else{
                    btnAct2.setVisibility(View.GONE);
                }
            }else if(action2T== ActionBarMenuItemType.Text)
            {
                Button btnTxtAct2 = (Button) mABCustomView.findViewById(R.id.btn_txt_action2);
                String btnTxtAct2Val = getActionBarMenu2Text();
                if(!StringUtils.isBlank(btnTxtAct2Val)){
                    btnTxtAct2.setText(btnTxtAct2Val);
                    btnTxtAct2.setOnClickListener(action2L);
                    btnTxtAct2.setVisibility(View.VISIBLE);
                }else{
                    btnTxtAct2.setVisibility(View.GONE);
                }
            }
        }// end btn action2


    }

    /**
     * Replaces the default listener of the up button, which navigates to the parent activity.
     */
    protected void setBackButtonOnClickListener(View.OnClickListener listener){
        // Call only while the normal view is shown. This reassigns mABCustomView, which
        // toggleABActionMode and the done button restore.
        mABCustomView  = getActionBar().getCustomView();
        ImageButton btnUp = (ImageButton) mABCustomView.findViewById(R.id.btn_up);
        if(btnUp!=null)
        {
            if(hasParentActivity()){
                btnUp.setVisibility(View.VISIBLE);
                btnUp.setOnClickListener(listener);
            }else{
                btnUp.setVisibility(View.GONE);
            }

        }// btn_up
    }
    /**
     * Title shown in the action bar.
     */
    protected abstract String getDisplayTitle();


   /**
     * Override to provide default navigation to parent activity
     */
    protected void onUpButtonPressed(){
        // Needs a parent activity declared for this activity in the manifest.
        NavUtils.navigateUpFromSameTask(this);
    }
    /**
     * Override This method if you choose to state that you want to use a custom view of the actionbar.
     * The simple default view has just 2 buttons and will use id = "btn_img_action1" and btn_img_action2
     */
    protected boolean useCustomViewInActionbar(){
        return true;
    }

    /**
     * Override This method if you choose to state that you want the action bar to have a default back button(<) state.
     * If there is no parent activity the up button is hidden.
     */
    protected boolean hasParentActivity(){
        return true;
    }

    /**
     * Override to state that the first menu item for the action bar is of Icon type or Text Type based on what needs to be shown
     */
    protected ActionBarMenuItemType getActionBarMenu1Type(){
        return ActionBarMenuItemType.None;
    }
    /**
     * Override to state that the Second menu item for the action bar is of Icon type or Text Type based on what needs to be shown
     */
    protected ActionBarMenuItemType getActionBarMenu2Type(){
        return ActionBarMenuItemType.None;
    }
    /**
     * Override to provide the drawable to be used in the Icon menu item. Default value is null
     */
    protected Drawable getActionBarMenu1Drawable(){
        return null;
    }
    /**
     * Override to provide the drawable to be used in the Icon menu item. Default value is null
     */
    protected Drawable getActionBarMenu2Drawable(){
        return null;
    }

    /**
     * Override to set the Text value of the Text Menu Item. Default value is null
     * @return string to be shown as menu text value
     */
    protected String getActionBarMenu1Text(){
        return null;
    }
    /**
     * Override to set the Text value of the Text Menu Item. Default value is null
     * @return string to be shown as menu text value
     */
    protected String getActionBarMenu2Text(){
        return null;
    }
    /**
     * Override this method to supply the listener to the Menu Element 1, used for both Icon and Text types.
     */
    protected View.OnClickListener getActionBarMenu1OnClickListener(){
        return null;
    }
    /**
     * Override this method to supply the listener to the Menu Element 2, used for both Icon and Text types.
     */
    protected View.OnClickListener getActionBarMenu2OnClickListener(){
        return null;
    }

    /**
     * Returns null unless menu item 1 is of Text type.
     */
    protected Button getActionBarMenu1Button(){
        if(getActionBarMenu1Type() == ActionBarMenuItemType.Text){
            return (Button) getActionBar().getCustomView().findViewById(R.id.btn_txt_action1);
        }
        return null;
    }
    protected Button getActionBarMenu2Button(){
        if(getActionBarMenu2Type() == ActionBarMenuItemType.Text){
            return (Button) getActionBar().getCustomView().findViewById(R.id.btn_txt_action2);
        }
        return null;
    }

    /**
     * The key must already be in the action mode map, or the next toggle into action mode throws.
     */
    protected void setCurrentABCustomViewActionModeKey(String mode){
        mCurrentABCustomViewActionModeKey = mode;
    }
    protected String getCurrentABCustomViewActionModeKey(){
        return mCurrentABCustomViewActionModeKey;
    }


    /**
     * Built once on first call, with the done key mapped to the action mode view as it is at that
     * moment. Subclasses add their own modes to the returned map.
     */
    protected HashMap<String, View> getABCustomViewAcionModeMap(){
        if(mABCustomViewMap==null){
            mABCustomViewMap = new HashMap<String,View>();
            mABCustomViewMap.put(AB_CUSTOM_VIEW_ACTION_MODE_DONE, mABCustomViewActionMode);
        }
        return mABCustomViewMap;
    }

    /**
     * Switches between the normal view and the view stored under the current key. If the key is
     * missing it throws before anything changes. The flag flips only after the callback, so
     * isABActionMode still holds the old state inside onABChangeToActionMode and
     * onABChangeToNormalMode.
     */
    protected void toggleABActionMode() throws InCorrectFlowException{
        if(isABActionMode){
            getActionBar().setCustomView(mABCustomView);
            onABChangeToNormalMode();
        }else{
            HashMap<String, View> abcvMap = getABCustomViewAcionModeMap();
            if(!abcvMap.containsKey(mCurrentABCustomViewActionModeKey)){
                throw new InCorrectFlowException("Map for ab custom view does not contains key, make sure setCurrentABCustomViewActionModeKey is called before");
            }
            View customViewActionMode = abcvMap.get(mCurrentABCustomViewActionModeKey);
            getActionBar().setCustomView(customViewActionMode);
            onABChangeToActionMode();
        }
        isABActionMode = !isABActionMode;
    }

    protected String getActionModeDisplayTitle(String key){
        return null;
    }


    /**
     * Sets the flag directly rather than toggling, so the next toggle always enters action mode.
     */
    protected View.OnClickListener getABActionModeDoneOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActionBar().setCustomView(mABCustomView);
                isABActionMode =false;
                onABChangeToNormalMode();

            }
        };
    }

    protected void onABChangeToNormalMode(){

    }

    protected void onABChangeToActionMode(){

    }





    protected void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the current state: if the keyboard is already showing, this
            // hides it. SHOW_FORCED keeps it up until it is hidden explicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    protected void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the window token of v, so v must be attached to a window.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected void forceHideKeyboard() {
        // Applies to the window's soft input mode and takes effect when the window gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Always stores the code, synchronously via commit. Resources change only when the language
     * differs from the default locale's. For example, default en_US with "en" changes nothing,
     * while "fr" updates them. Views inflated before this keep their old strings, which is why
     * onCreate calls it before subclasses set their content.
     */
    protected void changeLanguage(String languageCode)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(LANGUAGE_PREF_KEY, languageCode);
        editor.commit();

        if (!Locale.getDefault().getLanguage().equals(languageCode))
        {
            Locale locale = new Locale(languageCode);
            // Process-wide; later default-locale formatting follows this language too.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Get device current orientation
     */
    public int getOrientation(){
        // Returns one of the Configuration.ORIENTATION_ constants.
        return this.getResources().getConfiguration().orientation;
    }


}
