/*
 * Modal variant of the base activity's custom action bar. It supplies the modal layout, reports no
 * parent activity, and replaces the action bar setup with a close button, the title and only the
 * first menu item. Base onCreate calls getCustomViewResourceIdInActionBar and then
 * setupCustomViewInActionBar, so these overrides take effect inside super.onCreate.
 */
package com.fenravio.library.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenravio.library.R;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseModalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected int getCustomViewResourceIdInActionBar(){
        return  R.layout.ab_modal_layout;
    }

    /**
     * With false, the base setBackButtonOnClickListener hides btn_up instead of wiring it.
     */
    @Override
    protected boolean hasParentActivity(){
        return false;
    }

    @Override
    protected void setupCustomViewInActionBar(){
        mABCustomView  = getActionBar().getCustomView();
        // The modal layout must contain btn_action_close, because the result is used without a
        // null check; its listener comes from the subclass.
        Button btnClose = (Button) mABCustomView.findViewById(R.id.btn_action_close);
        btnClose.setOnClickListener(getActionBarOnCloseClickListener());

        TextView txtTitle  = (TextView) mABCustomView.findViewById(R.id.ab_title);
        if(txtTitle!=null){
            txtTitle.setText(getDisplayTitle());
        }


        ActionBarMenuItemType action1T = getActionBarMenu1Type();
        if(action1T!=ActionBarMenuItemType.None)
        {
            View.OnClickListener action1L = getActionBarMenu1OnClickListener();

            // An Icon item is shown only with a non-null drawable, otherwise GONE. A Text item is
            // hidden when its text is null, empty or whitespace, since StringUtils.isBlank treats
            // all three as blank.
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
    }

    /**
     * Supplies the close button's behaviour; it is called once, during action bar setup in
     * onCreate.
     */
    protected abstract View.OnClickListener getActionBarOnCloseClickListener();


}
