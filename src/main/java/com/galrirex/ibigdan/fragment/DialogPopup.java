/*
 * Reader settings dialog with font-size buttons and a screen-brightness slider. The font buttons
 * ask the host EventActivity to change its scale type, so the host must be an EventActivity or the
 * cast fails. Each slider move writes the value both to the system brightness setting and to the
 * activity window's attributes. The value read when the dialog opens is kept in defBrightness, and
 * the negative button restores it and calls changeScaleType(3).
 */
package com.galrirex.ibigdan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.galrirex.ibigdan.Constants;
import com.galrirex.ibigdan.R;
import com.galrirex.ibigdan.activity.EventActivity;

public class DialogPopup extends DialogFragment implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener, View.OnClickListener{

    /**
     * System brightness read at creation and restored by the negative button; it stays 0 if the
     * setting could not be read.
     */
    private int defBrightness;
    private int brightness;
    private ContentResolver mContentResolver;
    private Window window;

    Button fontIncrease, fontDecrease;

    public DialogPopup() {}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Контекст приложения нужен для доступа к системным настройкам
        Context context = getActivity().getApplicationContext();
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.reader_settings)
                		  .setPositiveButton(R.string.ok, null)
                		  .setNegativeButton(R.string.close, this);
        
        View view = factory.inflate(R.layout.dialog_popup, null);

        fontIncrease = (Button) view.findViewById(R.id.popupBtnInc);
        fontIncrease.setOnClickListener(this);

        fontDecrease = (Button) view.findViewById(R.id.popupBtnDec);
        fontDecrease.setOnClickListener(this);

        // The buttons are disabled at the ends of the 1.0 to 1.5 scale range; their state is set
        // only when the dialog is built, not after each click.
        if(Constants.scaleType<=1.f) fontDecrease.setEnabled(false);
        if(Constants.scaleType>=1.5f) fontIncrease.setEnabled(false);

        SeekBar bar = (SeekBar) view.findViewById(R.id.popupSeek);

        mContentResolver = context.getContentResolver();
        window = getActivity().getWindow();

        // The slider covers the 0–255 range of the system brightness setting, one step per key
        // press.
        bar.setMax(255);
        bar.setKeyProgressIncrement(1);

        try {
            brightness = android.provider.Settings.System.getInt(mContentResolver,Settings.System.SCREEN_BRIGHTNESS);
            defBrightness = brightness;
	    	bar.setProgress(brightness);	               
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        
        // The listener is attached after setProgress, so loading the current value does not write
        // it back to the system setting.
        bar.setOnSeekBarChangeListener(this);

        alertDialogBuilder.setView(view);

        return alertDialogBuilder.create();
    }
 
	@Override
	public void onResume() {
		super.onResume();
        // The dialog sits at the top of the screen; a touch outside cancels it without the
        // negative button's restore, so brightness stays as set.
        getDialog().getWindow().setGravity(Gravity.TOP);
        getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        // Values at or below 10 are raised to a floor of 10: progress 4 gives 10 and a window
        // brightness of 10/255 ≈ 0.04, while progress 255 gives 1.0.
        if(progress <= 10) { brightness = 10; } else { brightness = progress;}
        // Writing the system setting needs the write-settings permission; the window attribute
        // below changes this activity's screen at once.
        Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        
        WindowManager.LayoutParams layoutpars = window.getAttributes();
        layoutpars.screenBrightness = brightness / (float)255;
        window.setAttributes(layoutpars);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case Dialog.BUTTON_POSITIVE:
	    	this.dismiss();
	    	break;
        case Dialog.BUTTON_NEGATIVE:
        	((EventActivity) getActivity()).changeScaleType(3);
        	Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, defBrightness);
            
            WindowManager.LayoutParams layoutpars = window.getAttributes();
            layoutpars.screenBrightness = defBrightness / (float)255;
            window.setAttributes(layoutpars);
        	
        	this.dismiss();
        	break;
        }
		
	}

    @Override
    public void onClick(View v) {
        // Code 0 goes with the increase button and code 1 with the decrease button.
        switch(v.getId()){
            case R.id.popupBtnInc:
                ((EventActivity) getActivity()).changeScaleType(0);
                break;
            case R.id.popupBtnDec:
                ((EventActivity) getActivity()).changeScaleType(1);
                break;
        }
    }
}
