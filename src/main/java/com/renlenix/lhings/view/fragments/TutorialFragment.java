/*
 * Builds one page of a ten-page tutorial, choosing its background, phone image and text from a
 * page index. newInstance stores the index in the fragment's arguments. onCreate reads it into
 * position, and onCreateView then picks the page's resources with a switch.
 */
package com.renlenix.lhings.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renlenix.lhings.R;

public class TutorialFragment extends SherlockFragment {
	
	/**
	 * Key for the position number in bundle
	 */
	private static final String KEY_TAB_NUM = "key.tab.num";
	
	/**
	 * Position for the current tab
	 */
	private int position = 0;
	
	/**
	 * Method to generate a new instance of the tab fragment
	 * 
	 * @param tab
	 * 			Tab position
	 */
	public static TutorialFragment newInstance(int tab) {
		// Generate a new instance for the fragment
		TutorialFragment fragment = new TutorialFragment();
		
		// Save the tab number
		Bundle args = new Bundle();
		// Storing the index in the arguments, rather than only in a field, lets the framework
		// recreate the fragment with the same page.
		args.putInt(KEY_TAB_NUM, tab);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated with a null parent, so any layout attributes on the root element of the layout
		// are not applied.
		View tutorial = inflater.inflate(R.layout.tutorial_screens, null);
		TextView text = (TextView) tutorial.findViewById(R.id.text);
		ImageView phone_img = (ImageView)tutorial.findViewById(R.id.phoneImage);
		
		// position is set in onCreate, which runs before onCreateView. Values from 0 to 9 pick a
		// page; any other value returns the layout without page content.
		switch(position) {
		// The first page sets no phone image and centres its text in the parent instead.
		case 0:{
			tutorial.setBackgroundResource(R.drawable.tutorial_01);
			text.setText(getText(R.string.tutorial_text_01));
			// The text's params belong to its RelativeLayout parent. Setting them back after
			// addRule makes the view take up the new rule.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)text.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			text.setLayoutParams(lp);
			break;
		}
		// Pages 1 to 9 all follow the same pattern: page n uses the resources numbered n + 1, so
		// position 1 uses the 02 background, phone image and text.
		case 1:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_02);
			phone_img.setImageResource(R.drawable.tutorial_phone_02);
			text.setText(getText(R.string.tutorial_text_02));
			break;
		}
		case 2:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_03);
			phone_img.setImageResource(R.drawable.tutorial_phone_03);
			text.setText(getText(R.string.tutorial_text_03));
			break;
		}
		case 3:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_04);
			phone_img.setImageResource(R.drawable.tutorial_phone_04);
			text.setText(getText(R.string.tutorial_text_04));
			break;
		}
		case 4:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_05);
			phone_img.setImageResource(R.drawable.tutorial_phone_05);
			text.setText(getText(R.string.tutorial_text_05));
			break;
		}
		case 5:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_06);
			phone_img.setImageResource(R.drawable.tutorial_phone_06);
			text.setText(getText(R.string.tutorial_text_06));
			break;
		}
		
		case 6:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_07);
			phone_img.setImageResource(R.drawable.tutorial_phone_07);
			text.setText(getText(R.string.tutorial_text_07));
			break;
		}
		
		case 7:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_08);
			phone_img.setImageResource(R.drawable.tutorial_phone_08);
			text.setText(getText(R.string.tutorial_text_08));
			break;
		}
		
		case 8:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_09);
			phone_img.setImageResource(R.drawable.tutorial_phone_09);
			text.setText(getText(R.string.tutorial_text_09));
			break;
		}
		
		case 9:{
			tutorial.setBackgroundResource(R.drawable.tutorial_background_10);
			phone_img.setImageResource(R.drawable.tutorial_phone_10);
			text.setText(getText(R.string.tutorial_text_10));
			break;
		}
		default:
			break;
		}
		
		return tutorial;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, as when the fragment is built directly instead of through
		// newInstance, the first page is shown; getInt also returns 0 if the key is missing.
		this.position = getArguments() != null ? getArguments().getInt(KEY_TAB_NUM) : 0;
	}
	
}
