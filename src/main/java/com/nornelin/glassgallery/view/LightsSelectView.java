/*
 * Builds and caches a panel for choosing one of eight light positions, a light size and a number
 * of sources, and reports each choice to an OnLightSelectListener. getView inflates the layout on
 * its first call, looks up its views, fills the sources spinner and attaches two shared click
 * listeners, one for the eight position icons and one for the three size containers. Each listener
 * first dims every icon in its group and then lights the tapped one, so one item per group shows
 * as selected. clearView drops the cached view so the next getView builds and wires a fresh one.
 */
package com.nornelin.glassgallery.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.CoreUtils;

public class LightsSelectView {
	
	/**
	 * Choices arrive as indices: positions 0 to 7 clockwise from top-left, sizes 0 to 2 from small
	 * to large, and a source count starting at 1; -1 is passed when a clicked view matches no
	 * known id.
	 */
	public interface OnLightSelectListener{
		void selectedLight(int lightIndex, boolean isSelected);
		void selectLightSize(int lightSize);
		void selectedNumberOfSources(int numberOfSources);
	}
	
	private View mBaseView;
	private LayoutInflater mInflater;
	private Context mContext;
	
	private TextView mTxtSelectLightSources;
	private TextView mTxtHelp;
	
	private ImageView mImgLightTopLeft;
	private ImageView mImgLightTopCenter;
	private ImageView mImgLightTopRight;
	private ImageView mImgLightRightCenter;
	private ImageView mImgLightBottomRight;
	private ImageView mImgLightBottomCenter;
	private ImageView mImgLightBottomLeft;
	private ImageView mImgLightLeftCenter;
	
	private Spinner mSpinnerSelectNumberOfSources;
	private ArrayAdapter<CharSequence> mArrayAdapter;
	
	private LinearLayout mLayoutHelp;
	private LinearLayout mLayoutSizeSmall;
	private LinearLayout mLayoutSizeMedium;
	private LinearLayout mLayoutSizeLarge;
	
	private ImageView mImgLightSizeSmall;
	private ImageView mImgLightSizeMedium;
	private ImageView mImgLightSizeLarge;
	
	private View.OnClickListener mLightClickListener;
	private View.OnClickListener mLightSizeClickListener;
	private OnLightSelectListener mLightSelectListener;
	
	/**
	 * Used only for layout parameters at inflation; the view is not attached to it, so the caller
	 * must add what getView returns.
	 */
	LinearLayout rootLayout;
	
	public LightsSelectView(LinearLayout rootLayout, Context context) {
		this.rootLayout = rootLayout;
		mContext = context;
		
		// The context must be an Activity; any other Context makes this cast throw.
		mInflater = ((Activity)mContext).getLayoutInflater();
	}
	
	public void setOnLightSelectListener(OnLightSelectListener l) {
		mLightSelectListener = l;
	}
	
	public View getView() {
		
		// Later calls return the same view with its current selections; only clearView forces a
		// rebuild.
		if(mBaseView == null) {
			
			mBaseView = mInflater.inflate(R.layout.view_light_select, rootLayout, false);
			
			mTxtSelectLightSources = (TextView) mBaseView.findViewById(R.id.txt_select_light_sources);
			mTxtSelectLightSources.setTypeface(CoreUtils.sharedInstace(mContext).typeMontSerratRegular);
			
			mTxtHelp= (TextView) mBaseView.findViewById(R.id.txt_help);
			mTxtHelp.setTypeface(CoreUtils.sharedInstace(mContext).typeMontSerratRegular);
			
			mImgLightTopLeft = (ImageView) mBaseView.findViewById(R.id.img_light_top_left);
			mImgLightTopCenter = (ImageView) mBaseView.findViewById(R.id.img_light_top_center);
			mImgLightTopRight = (ImageView) mBaseView.findViewById(R.id.img_light_top_right);
			mImgLightRightCenter = (ImageView) mBaseView.findViewById(R.id.img_light_right);
			mImgLightBottomRight = (ImageView) mBaseView.findViewById(R.id.img_light_bottom_right);
			mImgLightBottomCenter = (ImageView) mBaseView.findViewById(R.id.img_light_bottom_center);
			mImgLightBottomLeft = (ImageView) mBaseView.findViewById(R.id.img_light_bottom_left);
			mImgLightLeftCenter = (ImageView) mBaseView.findViewById(R.id.img_light_left);	
			
			mSpinnerSelectNumberOfSources = (Spinner) mBaseView.findViewById(R.id.spinner_sources);
			// The adapter survives clearView, so a rebuilt view reuses the same spinner entries
			// instead of reading the array again.
			if(mArrayAdapter == null)
				mArrayAdapter = ArrayAdapter.createFromResource(mContext, R.array.lights_spinner_sources, R.layout.spinner_item);
				
			mSpinnerSelectNumberOfSources.setAdapter(mArrayAdapter);
			mSpinnerSelectNumberOfSources.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
						// Spinner positions are zero-based, so the first entry reports 1 source
						// and the third reports 3.
						if(mLightSelectListener != null)
							mLightSelectListener.selectedNumberOfSources(position + 1);
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
			mLayoutSizeSmall = (LinearLayout) mBaseView.findViewById(R.id.layout_size_sm);
			mLayoutSizeMedium = (LinearLayout) mBaseView.findViewById(R.id.layout_size_md);
			mLayoutSizeLarge = (LinearLayout) mBaseView.findViewById(R.id.layout_size_lg);
			
			mImgLightSizeSmall = (ImageView) mBaseView.findViewById(R.id.img_light_size_sm);
			mImgLightSizeMedium = (ImageView) mBaseView.findViewById(R.id.img_light_size_md);
			mImgLightSizeLarge = (ImageView) mBaseView.findViewById(R.id.img_light_size_lg);
			
			mLightClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Stays -1 if the id matches no case; since -1 % 2 is -1 in Java, that path
					// enables the spinner and passes -1 on.
					int selectedLight = -1;
					// All eight icons are dimmed first so that lighting the tapped one leaves
					// exactly one position highlighted.
					mImgLightTopLeft.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightTopCenter.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightTopRight.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightRightCenter.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightBottomRight.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightBottomCenter.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightBottomLeft.setImageResource(R.drawable.ic_light2_disabled);
					mImgLightLeftCenter.setImageResource(R.drawable.ic_light2_disabled);
					switch (v.getId()) {
					case R.id.img_light_top_left:
						selectedLight = 0;
						mImgLightTopLeft.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_top_center:
						selectedLight = 1;
						mImgLightTopCenter.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_top_right:
						selectedLight = 2;
						mImgLightTopRight.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_right:
						selectedLight = 3;
						mImgLightRightCenter.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_bottom_right:
						selectedLight = 4;
						mImgLightBottomRight.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_bottom_center:
						selectedLight = 5;
						mImgLightBottomCenter.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_bottom_left:
						selectedLight = 6;
						mImgLightBottomLeft.setImageResource(R.drawable.ic_light2);
						break;
						
					case R.id.img_light_left:
						selectedLight = 7;
						mImgLightLeftCenter.setImageResource(R.drawable.ic_light2);
						break;

					default:
						break;
					}
					
					// Corner lights (even indices) allow only a single source
					if(selectedLight % 2 == 0) {
						// For example, tapping top-right gives index 2, so the spinner is reset to
						// its first entry and locked; tapping the right-center icon gives 3 and
						// unlocks it. If the reset changes the position, the spinner's listener
						// reports 1 source.
						mSpinnerSelectNumberOfSources.setSelection(0);
						mSpinnerSelectNumberOfSources.setEnabled(false);
					}else{
						  mSpinnerSelectNumberOfSources.setEnabled(true);
					}
					
					if(mLightSelectListener != null) {
						// Every call from this listener passes true as the second argument.
						mLightSelectListener.selectedLight(selectedLight, true);
					}
				}
			};
			
			mLightSizeClickListener = new View.OnClickListener() {
			

				@Override
				public void onClick(View v) {
					// Stays -1, and is reported as such, when the clicked view is none of the
					// three size containers.
					int lightSize = -1;
					
					mImgLightSizeSmall.setImageResource(R.drawable.ic_light_type_sm_disabled);
					mImgLightSizeMedium.setImageResource(R.drawable.ic_light_type_md_disabled);
					mImgLightSizeLarge.setImageResource(R.drawable.ic_light_type_lg_disabled);
					
					switch (v.getId()) {
					// The listener sits on the containers rather than the images, so ids here are
					// layout ids and a tap anywhere in a container counts.
					case R.id.layout_size_sm:
						lightSize = 0;
						mImgLightSizeSmall.setImageResource(R.drawable.ic_light_type_sm);
						break;

					case R.id.layout_size_md:
						lightSize = 1;
						mImgLightSizeMedium.setImageResource(R.drawable.ic_light_type_md);
						break;
					case R.id.layout_size_lg:
						lightSize = 2;
						mImgLightSizeLarge.setImageResource(R.drawable.ic_light_type_lg);
						break;

					default:
						break;
					}
					
					if(mLightSelectListener != null)
						mLightSelectListener.selectLightSize(lightSize);
					
				}
			};
			
			// One listener instance serves all eight icons and tells them apart by view id.
			mImgLightTopLeft.setOnClickListener(mLightClickListener);
			mImgLightTopCenter.setOnClickListener(mLightClickListener);
			mImgLightTopRight.setOnClickListener(mLightClickListener);
			mImgLightRightCenter.setOnClickListener(mLightClickListener);
			mImgLightBottomRight.setOnClickListener(mLightClickListener);
			mImgLightBottomCenter.setOnClickListener(mLightClickListener);
			mImgLightBottomLeft.setOnClickListener(mLightClickListener);
			mImgLightLeftCenter.setOnClickListener(mLightClickListener);
			
			mLayoutSizeSmall.setOnClickListener(mLightSizeClickListener);
			mLayoutSizeMedium.setOnClickListener(mLightSizeClickListener);
			mLayoutSizeLarge.setOnClickListener(mLightSizeClickListener);
			
		}
		
		return mBaseView;
	}
	
	public void clearView(){
		// Only the cached reference is cleared; the listener set through setOnLightSelectListener
		// and the spinner adapter stay for the rebuild, which re-inflates the layout and resets
		// every icon to its layout state.
		mBaseView = null;
	}
}
