/*
 * Edits one text file named by an intent extra: onResume loads the file into the note view and its
 * name into the title field, and onPause writes the note view's text back and then finishes the
 * activity. The path is read again on every resume.
 */
package net.galletor.notes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.galletor.rmp.R;

import org.apache.commons.io.FileUtils;

public class NoteEditor extends Activity {
	
    private TextView noteView;
    private EditText titleView;
    private String notePath;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);
        noteView = (TextView) findViewById(R.id.note);
        titleView = (EditText) findViewById(R.id.edit_title);
    }
    

	@Override
	protected void onPause() {
		super.onPause();
		saveNote(noteView.getText().toString());
		// Finishing here means leaving the screen always ends the session, so the next launch
		// reads the file from disk again.
		finish();
	}

	private final void saveNote(String txt) {
		// With no path the view holds the "File not found!" placeholder, and returning here keeps
		// that text from being written anywhere.
		if(notePath == null) return;
		try {
			FileUtils.writeStringToFile(new File(notePath), txt);
		} catch (IOException e) {
			Log.e("RWD", "Write file error in note pad", e);
		}
	}


	@Override
    protected void onResume() {
    	super.onResume();
    	notePath = getIntent().getStringExtra("net.galletor.rm.notepad.file");
    	
    	if(notePath == null) {
    		noteView.setText("File not found!");
    		return;
    	}
        
        try {
        	File noteFile = new File(notePath);
        	
			String content = FileUtils.readFileToString(new File(notePath));
			noteView.setText(content);
			
			titleView.setText(noteFile.getName());
		} catch (IOException e) {
			String msg = "Read file error in note pad: " + e.getMessage();
			noteView.setText(msg);
			Log.e("RWD", "Read file error in note pad", e);
			e.printStackTrace();
		}
		
    }
}
