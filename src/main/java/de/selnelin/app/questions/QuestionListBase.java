/*
 * Base for fragment lists of route questions: each row shows a thumbnail and the question text in
 * a vertical list. Items are sorted with Comparators.createdComparator before being handed on.
 * Subclasses can override highlightsPublished to tint published questions with the accent color.
 */
package de.selnelin.app.questions;

import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.BaseListFragment;
import de.selnelin.app.util.Comparators;

import java.util.Collections;
import java.util.List;

import brimebex.Question;

public abstract class QuestionListBase extends BaseListFragment<Question> {

	private class QuestionViewHolder extends BaseListFragment<Question>.ItemViewHolder {
		private ImageView imageView;
		private TextView textView;
		private View itemView;

		private QuestionViewHolder(View view) {
			super(view);

			imageView = (ImageView) view.findViewById(R.id.Iv);
			textView = (TextView) view.findViewById(R.id.TvText);
			itemView = view;

		}

		@Override
		protected void bindItem(int position, Question item) {
			// With neither a local nor a server small image, the help icon is shown; otherwise the
			// local file wins over the server path, for example when imgSLocal is set even though
			// imgS is also set.
			if(item.getImgSLocal() == null && item.getImgS() == null)
			{
				//no image
				imageView.setImageResource(R.drawable.ic_help);
			}
			else
			{
				Uri uri = Uri.parse(AppGlobals.baseUrl + item.getImgS());
				if(item.getImgSLocal() != null)
				{
					uri = Uri.parse("file://" + item.getImgSLocal());
				}
				Picasso.with(App.context)
						.load(uri)
						.fit()
						.centerCrop()
						.placeholder(R.drawable.ic_help)
						.into(imageView);
			}
			textView.setText(item.getText());

			// When highlighting is on, unpublished rows get 0 (transparent), so a recycled row
			// does not keep the accent color of the item it showed before.
			if (highlightsPublished()) {
				itemView.setBackgroundColor(item.getPublish() ? getContext().getResources().getColor(R.color.accent) : 0);
			}
		}
	}

	protected boolean highlightsPublished() {
		return false;
	}

	@Override
	protected ItemViewHolder createViewHolder(View view) {
		return createQuestionViewHolder(view);
	}

	@Override
	protected final int getItemLayoutId() {
		return R.layout.item_question;
	}

	@Override
	protected final RecyclerView.LayoutManager createLayoutManager() { return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false); }

	protected final QuestionViewHolder createQuestionViewHolder(View view) {
		return new QuestionViewHolder(view);
	}

	@Override
	protected void setItems(List<Question> items) {
		// Collections.sort reorders the passed list in place, so the caller's list is reordered as
		// well.
		Collections.sort(items, Comparators.createdComparator());
		super.setItems(items);
	}


}
