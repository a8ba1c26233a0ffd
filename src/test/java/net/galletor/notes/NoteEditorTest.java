/*
 * Opens NoteEditor on a text file whose path arrives as an intent extra, and checks that it shows
 * the file's text and name. It then edits the text and checks that pausing the activity alone
 * writes the edit back to the same file and finishes the screen, with no save button pressed.
 */
package net.galletor.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.galletor.rmp.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

	@Test
	public void showsNoteAndSavesEditsWhenLeft() throws Exception {
		File note = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "todo.txt");
		FileUtils.writeStringToFile(note, "milk");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEditor.class)
				.putExtra("net.galletor.rm.notepad.file", note.getPath());
		ActivityController<NoteEditor> controller = Robolectric.buildActivity(NoteEditor.class, intent).setup();
		NoteEditor editor = controller.get();

		TextView text = (TextView) editor.findViewById(R.id.note);
		assertEquals("milk", text.getText().toString());
		assertEquals("todo.txt", ((TextView) editor.findViewById(R.id.edit_title)).getText().toString());

		text.setText("milk\neggs");
		controller.pause();
		assertEquals("milk\neggs", FileUtils.readFileToString(note));
		assertTrue(editor.isFinishing());
	}
}
