/*
 * Shows a dialog for naming and saving a bookmark for the book passed as the serializable
 * "BookInfo" argument. The text field is prefilled with the stored mark title, or with a fixed
 * label plus the page number, and gets a book-title prefix when NoBooks exceeds one. Save stores
 * the entry through SetSharedBookList in the "Mark" category.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class BookmarkDialog extends DialogFragment
{
	View BookmarkView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		final BookInfoClass BookInfo = (BookInfoClass) getArguments().getSerializable("BookInfo");
		BookmarkView = inflater.inflate(R.layout.bookmark, null);

		int NoBooks = ((GlobalApp)getActivity().getApplication()).NoBooks;

		final EditText ET = (EditText) BookmarkView.findViewById(R.id.bookmark_title);
		// Null and empty titles both fall back to the page-number text.
		if(BookInfo.MarkTitle != null && !BookInfo.MarkTitle.equals(""))
			ET.setText((NoBooks > 1 ? BookInfo.Title + " - " : "") + BookInfo.MarkTitle);
		else
			ET.setText((NoBooks > 1 ? BookInfo.Title + " - " : "") + "\ufffd\ufffd\ufffd\ufffd " + BookInfo.BookPageNo);
		
		builder.setView(BookmarkView)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Mark mode keys the entry by book and page, so each page keeps its own
						// bookmark, and the edited text becomes its title.
						BookInfo.SetSharedBookList(getActivity(), "Mark", ET.getText().toString(), true);
						dismiss();
						Toast.makeText(getActivity(), R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						BookmarkDialog.this.dismiss();
					}
				});
		return builder.create();
	}
}
