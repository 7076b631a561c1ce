/*
 * Displays the about layout, and on tablets first turns the window into a floating panel that dims
 * the screen behind it and covers 80% of the display. onCreate chooses the tablet styling before
 * inflating the content. The action bar home button is routed to back navigation.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * About activity is to describe some info about this softphone
 * 
 */
public class AboutActivity extends AppCompatActivity {
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // The window styling is applied after super.onCreate but before setContentView, so the
        // layout is inflated into the already sized window.
        if(ClientCommonApplication.getInstance().isTablet()) {
            applyDialogTheme();
        }		
		setContentView(R.layout.about);
	}
	
    protected void applyDialogTheme() {
        Window window = getWindow();
        WindowManager wm =getWindowManager();
        window.setFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND,  
            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.0f;
        // The panel itself stays fully opaque while the content behind it is darkened by half.
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        
        Point size = new Point();
        
        // getSize fills the point with the display width and height in pixels.
        wm.getDefaultDisplay().getSize(size);
        
        // the dialog takes 80% of the screen in both directions
        int width = (int) (size.x * 0.8f);
        // For example, a 1200x1920 display gives a 960x1536 window, since the cast truncates the
        // fractional part.
        int height = (int) (size.y * 0.8f);
        window.setLayout(width, height);        
    }  
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();                
                break;                
            default:
                break;
        }
        // Home still falls through to the superclass, and its return value is what gets reported.
        return super.onOptionsItemSelected(item);
    }	
}
