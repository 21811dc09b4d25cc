/*
 * Binds PurchaseOption items to rows of R.layout.item_purchase_option, showing a title, an
 * HTML-formatted price and an optional subtitle. Options whose enabled flag is false are drawn at
 * 40% opacity and reported as not enabled, so the list does not treat them as clickable.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.PurchaseOption;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

public class PurchaseOptionsAdapter extends ArrayAdapter<PurchaseOption> {


	private int textViewResourceId;
	protected Context context;
	protected ArrayList<PurchaseOption> items;
	/**
	 * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
	 * the passed context here.
	 */
	LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


	private PurchaseOptionsAdapter(Context context, int textViewResourceId, ArrayList<PurchaseOption> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		items = objects;
	}

	public PurchaseOptionsAdapter(Context activity, ArrayList<PurchaseOption> items) {
		this(activity, R.layout.item_purchase_option, items);
	}

	/**
	 * Returning false makes the list ask isEnabled for each position instead of assuming all rows
	 * are enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		PurchaseOption item = items.get(position);
		return item.enabled;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PurchaseOption getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PurchaseOption item = items.get(position);

		if(convertView == null) {
			convertView = inflater.inflate(textViewResourceId, parent, false);
		}

		TextView vTitle = (TextView)convertView.findViewById(R.id.title);
		TextView vText = (TextView)convertView.findViewById(R.id.text);
		TextView vText2 = (TextView)convertView.findViewById(R.id.text2);

		convertView.setAlpha(item.enabled ? 1 : 0.4f);
		vTitle.setText(item.title);
		// formattedPrice is parsed as HTML in compact mode, so markup in the price string is shown
		// as styled text rather than raw tags.
		vText.setText(Html.fromHtml(item.formattedPrice, Html.FROM_HTML_MODE_COMPACT));
		vText2.setText(item.subtitle);
		// The subtitle view collapses whenever Str.isEmpty reports the subtitle empty.
		vText2.setVisibility(Str.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);

		return convertView;
	}

}
