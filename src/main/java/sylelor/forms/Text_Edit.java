/*
 * Loads a text file named by the launching intent into an editor, tracks whether the text has
 * changed, and writes it back on request. Intent extras set the theme, file name, colors, title,
 * keyboard and cursor behaviour, and all of them are read in onCreate. The text watcher is
 * attached after loading, so only user edits set modified, and only a successful save clears it.
 * The layout buttons and the options menu share the same save, copy and close paths, and the back
 * key asks before discarding modified text.
 */
package sylelor.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;

import app.astro2.FileUtils;
import app.astro2.SystemUtils;

import com.eclipsedroidfree.R;

// A simple text editor activity used to create and edit files.
// The file is loaded from the indicated filename and displayed in an EditText.  
// When the user requests a save, the EditText is saved back to the same file.
// 
public class Text_Edit extends Activity implements TextWatcher
{
	public static String logTag = "Text_Edit";
	protected EditText textEditor;
	/**
	 * Replaced in onCreate by the fileName extra, or by test.txt when that extra is missing. Save
	 * and the menu save both write back to this path.
	 */
	protected String fileName = "Test.txt";
	/**
	 * Set by onTextChanged and cleared only after a successful save; onBackPressed reads it to
	 * decide whether to prompt.
	 */
	public boolean modified = false;
	/**
	 * ARGB default for the action bar, overridden by the actionBarColor extra.
	 */
	protected int actionBarColor = 0xFF293D53;
	protected boolean showFileName = true;
	
	/**
	 * Handles the layout buttons. Save writes the text and finishes with RESULT_OK; a failed
	 * write is reported and keeps the editor open with its edits.
	 */
	public void btnClick(View target)
	{
        int viewId = target.getId();
        
        if (viewId == R.id.saveButton) 
        {
            Log.d(logTag, "Try saving to " + fileName);
            // On a failed write the return skips finish, so the text and the modified flag stay as
            // they were.
            if (!FileUtils.writeFile(textEditor.getText().toString(),fileName))
            {
            	Toast.makeText(this, R.string.saveFailedMessage, Toast.LENGTH_SHORT).show();
            	return;
            }
            modified = false;
            setResult(Activity.RESULT_OK);
            finish();
        }
        else if (viewId == R.id.cancelButton)
        {
        	setResult(Activity.RESULT_CANCELED);	
        	finish();
        }
        else if (viewId == R.id.copyButton)
        {
            // Copies the whole text to the clipboard, not just the selection.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
            clipboard.setText(textEditor.getText()); 
        }
	}


    @Override
    public void onBackPressed()
    {
    	// With unsaved changes the dialog offers two choices. Confirm goes through the save button
    	// path and finishes only if the write succeeds; Discard goes through the cancel path and
    	// finishes with RESULT_CANCELED. Dismissing the dialog keeps the editor open.
    	if (modified)
    	{
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setTitle(getString(R.string.unsavedTitle));
    	    builder.setMessage(getString(R.string.saveQuestion));
    	    builder.setPositiveButton(getString(R.string.confirmLabel), new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int which) {
    	    		btnClick(findViewById(R.id.saveButton));
    	        }
    	    });
    	    builder.setNeutralButton(getString(R.string.discardLabel), new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int which) {
    	    		btnClick(findViewById(R.id.cancelButton));
    	        }
    	    });
    	    builder.create().show();
    	}
    	else
    		super.onBackPressed();
    }
	
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Set the theme and styles according to the invokers wishes
    	//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
        else
        	setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));
        
        Intent data = getIntent();
        fileName = data.getStringExtra("fileName");
        if (fileName == null)
        	fileName = "test.txt";
        
        showFileName = data.getBooleanExtra("showFileName", showFileName);
        actionBarColor = data.getIntExtra("actionBarColor", actionBarColor);
        
        // super.onCreate runs after setTheme so the chosen theme applies to the layout inflated
        // next.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textEdit);

        final RelativeLayout background = (RelativeLayout) findViewById(R.id.background);

        // The background is changed only when the extra is present, since the fallback 0 would be
        // a fully transparent color.
        if (data.hasExtra("textBackground"))
        	background.setBackgroundColor(data.getIntExtra("textBackground", 0));

        TextView fileNameView = (TextView) findViewById(R.id.fileNameView);
        // When the name is not wanted, the view is set to GONE so it takes no space in the layout.
        if (showFileName)
        {
	        fileNameView.setText(fileName);
        
	        if (data.hasExtra("textColor"))
	        	fileNameView.setTextColor(getIntent().getIntExtra("textColor", fileNameView.getCurrentTextColor()));
        }
        else	
        	fileNameView.setVisibility(View.GONE);
        		
        textEditor = (EditText) findViewById(R.id.editText);
        if (data.hasExtra("textColor"))
        	textEditor.setTextColor(getIntent().getIntExtra("textColor", textEditor.getCurrentTextColor()));
        
       	try {
        	Log.d(logTag, "readActionsFile, Reading CSV file: " + fileName);
        	String s;

       		textEditor.setText("");
       		// Lines are joined with a newline between them and none after the last, so a file with
       		// lines a and b loads as a, newline, b. A trailing newline in the file is not kept,
       		// because readLine strips line terminators.
       		BufferedReader br = new BufferedReader(new FileReader(fileName));
           	while ((s = br.readLine()) != null)
           	{
           		if (!textEditor.getText().toString().equals("")) 
           			textEditor.append("\n");
           		textEditor.append(s);
           	}            	
            br.close();
            
            // setSelection(0) moves the cursor to the start unless the cursorToEnd extra is true.
            if (!getIntent().getBooleanExtra("cursorToEnd", false))
            	textEditor.setSelection(0);
       	}
       	catch (java.io.FileNotFoundException e) { 
            e.printStackTrace();
            Log.d(logTag, "ReadActionsFile: FileNotFound Exception: " + fileName);
       	}
        catch (java.io.IOException e) { 
            e.printStackTrace();
            Log.d(logTag, "ReadActionsFile: IO Exception");
        }

        // The watcher is added only after loading, so filling the editor from the file does not
        // mark it modified.
        textEditor.addTextChangedListener(this);
        
        // Set the action bar color from the integer resource.
        //
        try
        {
        	// getActionBar can return null for themes without an action bar. The catch leaves the
        	// bar unstyled instead of stopping onCreate.
        	android.app.ActionBar actionBar = getActionBar();
        	actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getInteger(R.integer.actionBarColor)));
        }
        catch (Exception e) {}
        
        // Apply the action bar styling with the requested color.
        //
		SystemUtils.styleActionBar(this, actionBarColor);
		
		if (data.hasExtra("title"))
			setTitle(data.getStringExtra("title"));
		
		// The keyboard is hidden unless the showKeyboard extra is true.
		if (!getIntent().getBooleanExtra("showKeyboard", false))
			SystemUtils.hideKeyboard(this);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Item ids match those added in onPrepareOptionsMenu: 1 save, 2 save as, 3 copy, 4 clear,
    	// 8 close.
    	switch(item.getItemId())
    	{
	     	// Saves without closing. Modified is cleared only when the write succeeds.
	     	case 1: 
	            {
	            if (FileUtils.writeFile(textEditor.getText().toString(), fileName))
	            {
	            	Toast.makeText(this, R.string.savedMessage, Toast.LENGTH_SHORT).show();
	            	modified = false;
	            }
	            else
	            	Toast.makeText(this, R.string.saveFailedMessage, Toast.LENGTH_SHORT).show();
	            break;
	            }
	     	
	     	case 2: 
	            {
	            	// The name field starts with the current file name. Save as changes neither
	            	// fileName nor modified, so later saves still go to the original file and the
	            	// back prompt still appears.
	            	final EditText nameEdit = new EditText(this);
	            	nameEdit.setText(fileName);
	            	
	            	final Context context = this;

	            	new AlertDialog.Builder(this)
						.setTitle(getString(R.string.saveAs))
						.setView(nameEdit)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
				            		final String s = nameEdit.getText().toString();
				            		
				            		// Ask before overwriting an existing file; keep a backup of it.
				            		if (FileUtils.fileExists(s))
				            		{
				            			// The Cancel button on this prompt does nothing beyond
				            			// closing it, so the file is left untouched.
				            			new AlertDialog.Builder(context)
				            			.setTitle(String.format(getString(R.string.fileExistsTitle),""))
				            			.setMessage(String.format(getString(R.string.fileExistsMessage),s))
				            			.setPositiveButton(getString(R.string.overwriteLabel), 
				            					new DialogInterface.OnClickListener()
				                				{
				                    				public void onClick(DialogInterface dialog, int whichButton) 
				                    				{
				                    					FileUtils.backupFile(s);
				                    					if (FileUtils.writeFile(textEditor.getText().toString(),s))
				                    						Toast.makeText(context, R.string.savedMessage, Toast.LENGTH_SHORT).show();
				                    					else
				                    						Toast.makeText(context, R.string.saveFailedMessage, Toast.LENGTH_SHORT).show();
				                    				}
				                				}
				                				)
		                				.setNegativeButton(getString(R.string.cancelLabel), 
		            						new DialogInterface.OnClickListener()
						                	{	                					
						                		public void onClick(DialogInterface dialog,int which) 
						                		{
						                		}
						                	}
						                	)
							            .show();
				            		}
				            		else
				            		{
				            			// A name that does not exist yet is written without a
				            			// prompt.
				            			if (FileUtils.writeFile(textEditor.getText().toString(),s))
			                					Toast.makeText(context, R.string.savedMessage, Toast.LENGTH_SHORT).show();
			                				else
			                					Toast.makeText(context, R.string.saveFailedMessage, Toast.LENGTH_SHORT).show();
				            		}
				            	}
							}
						)
						.setNegativeButton("Cancel", 
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int which) {}
							}
						)
						.show();

	            break;
	            }
	     	
       	    case 8:
           		// Close goes through onBackPressed, so modified text still gets the save prompt.
           		onBackPressed();
	        	break;

	     	case 3:
	     	{
	     		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
	     		clipboard.setText(textEditor.getText()); 
	     		break;
     		}
	           
	     	// Clearing fires onTextChanged, so the empty editor counts as modified until it is
	     	// saved.
	     	case 4:
	     		textEditor.setText("");
	    }
    	// Every item, including an id not listed above, is reported as handled.
    	return true;
    }
    
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu)
    { 
    	// The menu is cleared and rebuilt on each preparation, so its items are never added twice.
    	menu.clear();
    	// The Save item reuses the save question text with its question mark removed.
    	menu.add(0, 1, 0, getString(R.string.saveQuestion).replace("?", ""));
    	menu.add(0, 2, 0, getString(R.string.saveAs)+"...");
    	menu.add(0, 3, 0, getString(R.string.copy));
    	menu.add(0, 4, 0, getString(R.string.clear));
    	menu.add(0, 8, 0, getString(R.string.close));
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public void afterTextChanged(Editable editable) {}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) 
	{
		// Any change, even one that restores the original text, marks the editor as modified.
		modified = true;
	}
}
