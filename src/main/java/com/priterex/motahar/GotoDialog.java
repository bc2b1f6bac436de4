/*
 * Builds a dialog with two spinners, one of book titles and one of the chosen book's page numbers,
 * and on Go opens PageViewActivity at that page. AddressList and the title spinner share indexes,
 * so a spinner position picks the matching book record. The page spinner is refilled each time a
 * book is selected, and the Go handler reads both spinners back from GoToView.
 */
package com.priterex.motahar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class GotoDialog extends DialogFragment {

	ArrayList<BookInfoClass> AddressList = new ArrayList<BookInfoClass>();
	View GoToView;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AddressList = BookInfoClass.GetBookList(getActivity());
		String [] TitleList = new String[AddressList.size()];
		for(int i = 0; i < AddressList.size();i++)
			TitleList[i] = AddressList.get(i).Title;

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflated once and kept in a field so both listeners can find the spinners inside it.
		GoToView = getActivity().getLayoutInflater().inflate(R.layout.goto_page, null);
		Spinner BookList =  (Spinner) GoToView.findViewById(R.id.goto_booklist);
		BookList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, TitleList)); 
		BookList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
					BookInfoClass CurBookInfo = AddressList.get(pos);
					// The page list spans Min to Max inclusive: Min 5 and Max 8 give size 4
					// holding 5, 6, 7, 8.
					Integer[] PageList = new Integer[CurBookInfo.Max - CurBookInfo.Min + 1];
					for (int i = CurBookInfo.Min; i <= CurBookInfo.Max; i++)
						PageList[i - CurBookInfo.Min] = i;
					Spinner PageListView =  (Spinner) GoToView.findViewById(R.id.goto_pagelist);
					PageListView.setAdapter(new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, PageList));

			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});


		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(GoToView)
		// Add action buttons
		.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(getActivity(), PageViewActivity.class);
				Spinner BookList =  (Spinner) GoToView.findViewById(R.id.goto_booklist);
				// The whole record line is sent, the same extra BookIndexActivity parses with
				// BookInfoClass.
				intent.putExtra("BookInfo", AddressList.get(BookList.getSelectedItemPosition()).InfoStr);
				Spinner BookPages =  (Spinner) GoToView.findViewById(R.id.goto_pagelist);
				// The page travels as text, the same form BookIndexActivity sends in its PageNo
				// extra.
				intent.putExtra("PageNo", BookPages.getSelectedItem().toString());
				startActivity(intent);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				GotoDialog.this.dismiss();
			}
		});      
		return builder.create();
	}

}
