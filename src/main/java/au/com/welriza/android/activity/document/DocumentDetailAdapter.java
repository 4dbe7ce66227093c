/*
 * Fills rows for a document's line items. newView tags each row with a ViewHolder, and bindView
 * loads the DocumentDetail whose id is in the cursor's _ID column and shows its item, quantity,
 * price, discount, amount and long text. Per-line pricing is hidden when the parent document has a
 * fixed price.
 */
package au.com.welriza.android.activity.document;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.welriza.android.R;
import au.com.welriza.android.activity.EntityListNonIndexingAdapter;
import au.com.welriza.android.model.DocumentDetail;
import au.com.welriza.android.model.DomainDBEntity;
import au.com.welriza.android.util.FormattingHelper;
import au.com.welriza.android.util.SSUtil;

import java.math.BigDecimal;

public abstract class DocumentDetailAdapter extends EntityListNonIndexingAdapter
{
	static class ViewHolder
	{
		TextView item_description;
		TextView quantity;
		TextView multiplied;
		TextView price;
		TextView minus;
		TextView discount;
		TextView amount;
		TextView rotrut;
		TextView longDescription;
		View bottomRow;
	}

	abstract protected Class getDocumentDetailClass();

	public DocumentDetailAdapter(Context context, int layout, Cursor c, int flags)
	{
		super(context, layout, c, flags);
	}

	@Override
	public boolean isEmpty()
	{
		// Always reports non-empty, so a list using this adapter never switches to its empty view,
		// even with no rows.
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// A closed cursor cannot be read, so the row is left as it was.
		if(cursor.isClosed())
		{
			return;
		}
		ViewHolder holder = (ViewHolder)view.getTag();
		// The cursor must include the _ID column.
		DocumentDetail detail = (DocumentDetail)DomainDBEntity.getEntityForId(context, getDocumentDetailClass(), cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
		// Without a detail or its parent the row keeps whatever a previous bind set.
		if(detail == null || detail.getParent() == null)
		{
			return;
		}
		if(detail.getItem() != null)
		{
			holder.item_description.setText(detail.getItem().getDescription());
		} else
		{
			holder.item_description.setText("");
		}
		holder.quantity.setText(detail.getQuantityString(context));
		// Without a fixed price, the price and its "multiplied" sign are hidden when the price is
		// null or zero, and the discount and minus sign likewise. compareTo treats 0.00 as zero.
		// For example, price 10 with discount 0 shows the price but no discount.
		if(detail.getParent().getFixedPrice() == null)
		{
			if(detail.getPrice() != null && detail.getPrice().compareTo(BigDecimal.ZERO) != 0)
			{
				holder.multiplied.setVisibility(View.VISIBLE);
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(FormattingHelper.instance().formatCurrency(detail.getPrice()));
			} else
			{
				holder.multiplied.setVisibility(View.GONE);
				holder.price.setVisibility(View.GONE);
			}
			if(detail.getDiscount() != null && detail.getDiscount().compareTo(BigDecimal.ZERO) != 0)
			{
				holder.minus.setVisibility(View.VISIBLE);
				holder.discount.setVisibility(View.VISIBLE);
				holder.discount.setText(SSUtil.formatPercent(context, detail.getDiscount()));
			} else
			{
				holder.minus.setVisibility(View.GONE);
				holder.discount.setVisibility(View.GONE);
			}
			holder.amount.setVisibility(View.VISIBLE);
			holder.amount.setText(FormattingHelper.instance().formatCurrency(detail.getAmount()));
			if(detail.getRotRut())
			{
				holder.rotrut.setVisibility(View.VISIBLE);
			} else
			{
				holder.rotrut.setVisibility(View.GONE);
			}
		} else
		{
			holder.multiplied.setVisibility(View.GONE);
			holder.price.setVisibility(View.GONE);
			holder.minus.setVisibility(View.GONE);
			holder.discount.setVisibility(View.GONE);
			holder.amount.setVisibility(View.GONE);
			holder.rotrut.setVisibility(View.GONE);
		}

		// The bottom row appears only when the detail has long text.
		if(SSUtil.empty(detail.getText()))
		{
			holder.longDescription.setText("");
			holder.bottomRow.setVisibility(View.GONE);
		} else
		{
			holder.longDescription.setText(detail.getText());
			holder.bottomRow.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{

		// Views are found once per new row here, so bindView only reads the tag.
		final ViewHolder holder = new ViewHolder();
		View v = super.newView(context, cursor, parent);
		holder.item_description = (TextView)v.findViewById(R.id.item_description);
		holder.quantity = (TextView)v.findViewById(R.id.quantity);
		holder.multiplied = (TextView)v.findViewById(R.id.multiplied);
		holder.price = (TextView)v.findViewById(R.id.price);
		holder.minus = (TextView)v.findViewById(R.id.minus);
		holder.discount = (TextView)v.findViewById(R.id.discount);
		holder.amount = (TextView)v.findViewById(R.id.amount);
		holder.rotrut = (TextView)v.findViewById(R.id.rotrut);
		holder.bottomRow = v.findViewById(R.id.bottom_row);
		holder.longDescription = (TextView)v.findViewById(R.id.long_description);
		v.setTag(holder);
		return v;
	}
}
