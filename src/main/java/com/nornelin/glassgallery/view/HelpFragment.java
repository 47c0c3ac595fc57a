/*
 * Shows a full-screen dialog listing help entries, choosing between a home set and an edit set
 * from a boolean passed through newInstance. onCreateDialog builds a titleless dialog, onStart
 * stretches its window and clears its background, and onCreateView reads the flag, fills a
 * RecyclerView through HelpAdapter with HelpItem rows built from string arrays and drawables, and
 * wires the close icon. Closing stores a seen flag for the shown set through CoreUtils before
 * dismissing.
 */
package com.nornelin.glassgallery.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends DialogFragment {
	private RecyclerView mRecyclerView;

	/**
	 * Set from the arguments in onCreateView; false selects the home set and the home_help key,
	 * true the edit set and edit_help.
	 */
	boolean isEditHelp = false;

	public static HelpFragment newInstance(boolean isEditHelp) {
		HelpFragment f = new HelpFragment();

		// Supply the help type as an argument.
		Bundle args = new Bundle();
		// The key must match the one read in onCreateView; a fragment created without this factory
		// has no arguments, and getArguments() returns null there.
		args.putBoolean("help", isEditHelp);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(),
				R.style.CustomDialogAnimation);
		// Title removal must be requested before the dialog gets content, so it is done as the
		// dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Done in onStart because the dialog's window exists by then; MATCH_PARENT both ways
			// makes the help cover the screen, and a colour of 0 gives a transparent window
			// background.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isEditHelp = getArguments().getBoolean("help");
		View rootView = inflater.inflate(R.layout.fragment_help, container,
				false);
		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.imageClose);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.helpRV);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remember that this help screen has been seen
				if (!isEditHelp) {
					// The key matches the set being shown, so closing the home help does not mark
					// the edit help as seen.
					CoreUtils.sharedInstace(getActivity()).storePrefBoolean(
							CoreUtils.home_help, true);
				} else {
					CoreUtils.sharedInstace(getActivity()).storePrefBoolean(
							CoreUtils.edit_help, true);
				}

				dismiss();

			}
		});

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setHasFixedSize(true);

		HelpAdapter adapter = new HelpAdapter(getActivity(),
				isEditHelp ? HelpItem.getHelp2Data(getActivity())
						: HelpItem.getHelp1Data(getActivity()));
		mRecyclerView.setAdapter(adapter);
		// Back presses and outside touches no longer dismiss, so in this code the close icon is
		// the only path to dismiss and to storing the seen flag.
		setCancelable(false);
		return rootView;
	}

	static class HelpAdapter extends
			RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {

		private List<HelpItem> helpItems;
		private Context mContext;

		public HelpAdapter(Context context, List<HelpItem> helpItems) {
			this.helpItems = helpItems;
			this.mContext = context;
		}

		@Override
		public HelpViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			View rowView = LayoutInflater.from(mContext).inflate(
					R.layout.item_help, viewGroup, false);

			return new HelpViewHolder(rowView);

		}

		@Override
		public void onBindViewHolder(HelpViewHolder holder, int position) {

			HelpItem item = helpItems.get(position);
			holder.bind(item);

		}

		@Override
		public int getItemCount() {

			return helpItems.size();
		}

		/**
		 * The typeface is applied once when a row is created, so bind only swaps image and text as
		 * rows are recycled.
		 */
		static class HelpViewHolder extends RecyclerView.ViewHolder {
			private ImageView imageView;
			private TextView title;
			private TextView description;

			public HelpViewHolder(View view) {
				super(view);

				imageView = (ImageView) view.findViewById(R.id.imageView);
				title = (TextView) view.findViewById(R.id.title);
				description = (TextView) view.findViewById(R.id.description);

				title.setTypeface(CoreUtils.sharedInstace(view.getContext()).typeMontSerratSemiBold);
				description.setTypeface(CoreUtils.sharedInstace(view.getContext()).typeMontSerratSemiBold);

			}

			public void bind(HelpItem data) {
				imageView.setImageResource(data.resID);
				title.setText(data.title);
				description.setText(data.description);

			}
		}
	}

	static class HelpItem {
		String title;
		String description;
		int resID;

		public HelpItem(String title, String desc, int resID) {
			this.title = title;
			this.description = desc;
			this.resID = resID;
		}

		/**
		 * Pairs entries by index from help_title, help_description and four fixed icons; the loop
		 * runs over the title count, so there must be at most four titles and at least as many
		 * descriptions, or indexing past the end throws.
		 */
		public static List<HelpItem> getHelp1Data(Context context) {

			List<HelpItem> items = new ArrayList<HelpItem>();
			String[] title = context.getResources().getStringArray(
					R.array.help_title);
			int[] icons = new int[] { R.drawable.ic_camera,
					R.drawable.ic_gallery_2, R.drawable.ic_try_it_out,
					R.drawable.ic_get_inspired };
			String[] desc = context.getResources().getStringArray(
					R.array.help_description);

			for (int i = 0; i < title.length; i++) {
				items.add(new HelpItem(title[i], desc[i], icons[i]));
			}

			return items;
		}

		public static List<HelpItem> getHelp2Data(Context context) {

			List<HelpItem> items = new ArrayList<HelpItem>();
			String[] title = context.getResources().getStringArray(
					R.array.help_edit_title);
			// With three icons here, help_edit_title may hold at most three entries and
			// help_edit_description needs at least as many.
			int[] icons = new int[] { R.drawable.ic_select_area,
					R.drawable.ic_apply, R.drawable.ic_reflection };
			String[] desc = context.getResources().getStringArray(
					R.array.help_edit_description);

			for (int i = 0; i < title.length; i++) {
				items.add(new HelpItem(title[i], desc[i], icons[i]));
			}

			return items;
		}
	}
}
