/*
 * Dialog that lets the user pick a book and one of its pages, then opens PageViewActivity at that
 * page. The books come from BookInfoClass.GetBookList. Picking a title fills the page spinner from
 * that book's page ids. With only one book, the title spinner and its label are removed and the
 * page list is filled directly. The Go button writes the chosen page number into the selected
 * BookInfo and passes it in the intent.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class GotoDialog extends DialogFragment {
	View GoToView;
	/**
	 * Indexed in the same order as the title spinner, and shared with the button listener and
	 * BookListSelectionChanged.
	 */
	ArrayList<BookInfoClass> AddressList = null;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
        AddressList = ( new BookInfoClass() ).GetBookList(getActivity());
        // Create the Spinner From Titles
        String[] TitleList = new String[AddressList.size()];
        for ( int i = 0 ; i < AddressList.size() ; i++ )
        	TitleList[i] = AddressList.get(i).Title;

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        GoToView = inflater.inflate(R.layout.goto_page, null);
        
        // Set Spinner To Book Titles and onChange Listener
    	Spinner BookList = (Spinner)GoToView.findViewById(R.id.goto_booklist);
    	BookList.setAdapter (new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, TitleList));
    	BookList.setOnItemSelectedListener(
    			new AdapterView.OnItemSelectedListener(){
    				public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
    					// The spinner position indexes AddressList directly, because TitleList was
    					// built in the same order.
    					BookListSelectionChanged(pos);
    				}
    				public void onNothingSelected(AdapterView<?> parent) {}
    			});
    	
        // Set the settings layout and events
        builder.setView(GoToView)
               .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                	   Intent intent = new Intent(getActivity(), PageViewActivity.class);
           			   BookInfoClass BookInfo;
                	   // With one book the title spinner has been removed from the view, so index
                	   // 0 is used instead.
                	   if ( AddressList.size() > 1 )
                	   {
                		   Spinner BookList = (Spinner)GoToView.findViewById(R.id.goto_booklist);
                		   BookInfo = AddressList.get(BookList.getSelectedItemPosition());
                	   }
                	   else 
                		   BookInfo = AddressList.get(0);
                	   Spinner PageListView = (Spinner)GoToView.findViewById(R.id.goto_pagelist);
                	   // The page spinner holds Integers; toString and parseInt recover the page
                	   // number set on the chosen book.
                	   BookInfo.BookPageNo = Integer.parseInt ( PageListView.getSelectedItem().toString() );
                       
           		   	   // Open new window With Specifed Book and Page No
           		   	   intent.putExtra("BookInfo", BookInfo);
           		   	   startActivity(intent);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       GotoDialog.this.dismiss();
                   }
               });
        // Init Manually for One Book
		if ( AddressList.size() == 1 )
		{
			// With a single book there is no title spinner left to drive the page list, so it is
			// filled here.
			BookListSelectionChanged(0);
			((LinearLayout)GoToView).removeView(GoToView.findViewById(R.id.textView1));
			((LinearLayout)GoToView).removeView(BookList);
		}
           
        return builder.create();
    }

	void BookListSelectionChanged (int pos)
	{
		BookInfoClass CurBookInfo = AddressList.get(pos);	
		// The page ids must be loaded before PageIDs is read below.
		CurBookInfo.FillPageIDs(getActivity());
		// Save to a List for Adapter in Reverse Order
		ArrayList<Integer> PageList = new ArrayList<Integer>();
		for (PageIDClass pidc : CurBookInfo.PageIDs)
     		PageList.add(0, pidc.PageNo);
		
		Spinner PageListView = (Spinner)GoToView.findViewById(R.id.goto_pagelist);
		PageListView.setAdapter (new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, PageList));
	}
}
