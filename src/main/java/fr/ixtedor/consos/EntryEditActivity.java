// SKELETON: to be written.
package fr.ixtedor.consos;
import android.app.Activity;
public class EntryEditActivity extends Activity {}
