/*
 * A calculator screen that passes each trimmed input to the native SolvoviaJNI engine on a worker
 * thread. The input and the result are printed into the output view on the UI thread through
 * mUIHandler. Inputs go into the InputStrings history, which feeds the auto-complete drop-down.
 * Dialogs insert function names and tokens at the cursor. On pause, the history, the output view
 * and the engine session (a dump file on external storage) are saved. loadPreferences and
 * initSolvoviaEnv restore them on create, and fall back to a fresh session if that fails.
 */
package de.solvovia.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.zalletro.util.FilesUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calculator screen. Evaluation and session state live in the native SolvoviaJNI library. This
 * class handles input, history, output and storage.
 */
public class SolvoviaActivity extends Activity
{

	// debug
	private static final String TAG = SolvoviaActivity.class.getSimpleName();

	// Preferences
	static final String PREFS_NAME = "de.solvovia";
	/**
	 * Set to true only after a successful serialize. If it is false at startup, initSolvoviaEnv
	 * starts a fresh session with clearAll.
	 */
	private static final String PREF_ISEXISTING = "ISEXISTING";
	/**
	 * The transcript is stored only together with a successful dump, and restored only when
	 * initSolvoviaEnv reports a usable engine state, so the shown output matches the engine
	 * session.
	 */
	private static final String PREF_OUTPUT= "OUT";

	// Requests
	static final int REQUEST_PREFERENCE_ACTIVITY = 1;

	// Ids
	private static final int DIALOG_USERDEFINEDFUNCTIONS_ID = 1;
	private static final int DIALOG_BUILTINFUNCTIONS_ID = 2;
	private static final int DIALOG_SPECIALTOKEN_ID = 3;

	// The file-paths
	private static final File USER_DIR = new File(Environment.getExternalStorageDirectory()
		.getAbsolutePath()
		+ File.separator + "Solvovia");
	private static final File HELP_FILE = new File(USER_DIR + File.separator + "doc/reference.htm");
	/**
	 * The path handed to the native serialize and deserialize calls.
	 */
	private static final File CORE_DUMP = new File(USER_DIR + File.separator + ".core.dump");

	// The inputstring
	private InputStrings mInputStrings;

	// Widgets
	private ScalableEditText mOutput;
	private AutoCompleteTextView mInput;
	private ScrollView mScrollView;
	private Button mCalculate;
	private ImageButton mHistory;
	private Button mBtnUserDefinedFunctions;
	private Button mBtnBuiltInFunctions;
	private Button mBtnSpecialToken;

	// Used in calculate
	private Handler mUIHandler;

	// Indicates if a preference file exist
	private boolean mPrefsExisting;

	// Indicates if the calculation is running
	private AtomicBoolean calculationIsRunning;

	// Returned String from calculation
	private String mSolvoviaResultString;

	// Preferences Dialog
	private boolean mUseSimpleOutput;
	/**
	 * Read from the default preferences by initPreferenceSettingsFromDialog, and applied to both
	 * the input and the output highlighting.
	 */
	private boolean mEnableSyntaxHighlighting;

	// Theme of the input Widget
	private boolean mInputDarkBackground;

	// Adapters called in onCreateDialog
	private ArrayAdapter<String> mUserDefinesAdapter;

	// SyntaxHighlighter
	private SyntaxHighlighter mSyntaxHighlighter;

	// Const values
	private static final int MAX_LIST_STRING_SIZE = 32;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Find Views
		mInput = (AutoCompleteTextView) findViewById(R.id.input);
		mOutput =(ScalableEditText) findViewById(R.id.output);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mBtnUserDefinedFunctions = (Button) findViewById(R.id.btnUserDefinedFunctions);
		mBtnBuiltInFunctions = (Button) findViewById(R.id.btnBuiltInFunctions);
		mBtnSpecialToken = (Button) findViewById(R.id.btnSpecialToken);
		mCalculate = (Button) findViewById(R.id.btnCalculate);
		mHistory = (ImageButton) findViewById(R.id.btnHistory);

		// Set threshold for showing input histories
		mInput.setThreshold(4);
		mInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// On API 11 and later the input is highlighted for a dark background. The output is always
		// highlighted as dark.
		mInputDarkBackground = android.os.Build.VERSION.SDK_INT >= 11;
		mOutput.setDefaultTextSize(16.0f);

		// Everything from here up to loadPreferences must be created before that call. load fills
		// mInputStrings, whose list is null until then, and initSolvoviaEnv may print through
		// mSyntaxHighlighter.
		calculationIsRunning = new AtomicBoolean(false);

		// Create handler
		mUIHandler = new Handler();

		// Create empty list with input strings
		mInputStrings = new InputStrings();

		// Create empty adapter.
		mUserDefinesAdapter = new ArrayAdapter<String>(this, R.layout.input_item);

		// Create SyntaxHighlighter
		mSyntaxHighlighter = new SyntaxHighlighter();

		// Load values from prefs.
		loadPreferences();

		// Init dialog values
		initPreferenceSettingsFromDialog();

		// Init auto complete input with the values from the preferences
		mInput.setAdapter(new ArrayAdapter<String>(this, R.layout.input_item, mInputStrings
			.getInputStrings()));

		//
		// UserDefinedFunctions
		//
		mBtnUserDefinedFunctions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_USERDEFINEDFUNCTIONS_ID);
			}
		});

		//
		// BuiltInFunctions
		//
		mBtnBuiltInFunctions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_BUILTINFUNCTIONS_ID);
			}
		});

		//
		// Special Token
		//
		mBtnSpecialToken.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_SPECIALTOKEN_ID);
			}
		});

		//
		// Calculate
		//
		if (calculationIsRunning.get())
		{
			mCalculate.setText(R.string.calculate_cancel);
		}
		else
		{
			mCalculate.setText(R.string.calculate);
		}

		mCalculate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				handleInputDone(v);
			}
		});

		//
		// Input "Done" Action
		//
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean didDoAction = false;
				// Fires for the IME "done" action or a hardware Enter key-down. Returning true
				// consumes the event, while other actions and the Enter key-up fall through.
				if (EditorInfo.IME_ACTION_DONE == actionId
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN))
				{
					handleInputDone(v);
					didDoAction = true;
				}
				return didDoAction;
			}
		});

		//
		// Show History via Button
		//
		mHistory.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mInput.showDropDown();
			}
		});

		//
		// SyntaxHighlighting
		//
		mInput.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s)
			{
				// The whole input is highlighted again after every edit, using the input's own
				// background flag.
				mSyntaxHighlighter.highlightBlock(mInput.getText(),mEnableSyntaxHighlighting,
					mInputDarkBackground);
			}
		});

	}

	@Override
	protected void onPause()
	{
		Log.d(TAG,"onPause");

		super.onPause();

		// A running calculation gets the break signal before the session is saved.
		if (calculationIsRunning.get())
		{
			sendBreakSignal();
		}
		savePreferences();
	}

	private void loadPreferences()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		// This must be read before initSolvoviaEnv runs, because that method decides between a
		// restore and a fresh session from it.
		mPrefsExisting = prefs.getBoolean(PREF_ISEXISTING,false);
		mInputStrings.load(prefs);
		mOutput.load(prefs,"mOutput");
		// The saved transcript is shown only when the engine state was restored or kept. Otherwise
		// the output stays as initSolvoviaEnv left it.
		if (initSolvoviaEnv())
		{
			mOutput.setText(prefs.getString(PREF_OUTPUT,""));
		}
	}

	/**
	 * Saves the state. Currently the calculator state is saved in file ".core.dump" on the external storage.
	 */
	private void savePreferences()
	{
		boolean serialized = false;
		SharedPreferences.Editor prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE).edit();
		// History and output settings are always saved. ISEXISTING and OUT are written only when
		// the dump succeeds, so a failed dump leaves their earlier values in place.
		mInputStrings.save(prefs);
		mOutput.save(prefs,"mOutput");
		if (externalStorageAvailable())
		{
			serialized = serialize(CORE_DUMP.getAbsolutePath());
			if (serialized)
			{
				prefs.putBoolean(PREF_ISEXISTING,true);
				prefs.putString(PREF_OUTPUT, mOutput.getText().toString());
			}
		}
		Log.d(TAG,"serialize: " + serialized);
		// commit writes synchronously before onPause returns.
		prefs.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{

			case R.id.clear_input:
				mInput.setText("");
				break;
			case R.id.clear_all:
				clearAll();
				break;
			case R.id.clear_history:
				// A new adapter over the cleared list replaces the old one, so the drop-down no
				// longer offers entries.
				mInputStrings.clear();
				mInput.setAdapter(new ArrayAdapter<String>(SolvoviaActivity.this,R.layout.input_item,
					mInputStrings.getInputStrings()));
				break;
			case R.id.settings:
				// Launch preferences activity.
				final Intent intent = new Intent(SolvoviaActivity.this, SolvoviaSettings.class);
				startActivityForResult(intent, REQUEST_PREFERENCE_ACTIVITY);
				break;
			case R.id.help:
				final Intent readHelp = new Intent(Intent.ACTION_VIEW);
				readHelp.setDataAndType(Uri.fromFile(HELP_FILE), "text/html");
				try
				{
					startActivity(readHelp);
				}
				catch (ActivityNotFoundException ex)
				{
					// No app shows local HTML files: the help stays closed, as exec does.
				}
				break;
			default:
				return super.onOptionsItemSelected(item);

		}

		/*
		 * We have handled the action.
		 */
		return true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Settings are applied again whenever the preference screen returns, whatever its
			// result code.
			case REQUEST_PREFERENCE_ACTIVITY:
				initPreferenceSettingsFromDialog();
				break;
		}
	}

	private void initPreferenceSettingsFromDialog()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The font size is stored as a string and parsed here. A non-numeric value would throw
		// NumberFormatException.
		int fontSizeInputSp = Integer.parseInt(prefs.getString("font_size_input","18"));
		mInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSizeInputSp);
		mBtnUserDefinedFunctions.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSizeInputSp);
		mBtnBuiltInFunctions.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSizeInputSp);
		mBtnSpecialToken.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSizeInputSp);
		mCalculate.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSizeInputSp);
		mUseSimpleOutput = prefs.getBoolean("suppress_outl_prefix",false);
		mEnableSyntaxHighlighting = prefs.getBoolean("enable_syntax_highlighting",true);
		// The existing output is highlighted again, so toggling highlighting takes effect on text
		// that is already shown.
		mSyntaxHighlighter.highlightBlock(mOutput.getText(),mEnableSyntaxHighlighting,true);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// The Activity builds each managed dialog once per id. The user-defined list is refilled
		// in onPrepareDialog every time it is shown.
		switch (id)
		{

			//
			// User defined functions dialog
			//
			case DIALOG_USERDEFINEDFUNCTIONS_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.userDefinedFunctions);
				builder.setAdapter(mUserDefinesAdapter,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// Entries are turned into insertable names. Example: "sq(x) = x*x" becomes
						// "sq()" with the cursor placed inside, and "pi = 3.14" becomes "pi". An
						// entry shortened by getShortenedString is cut the same way.
						String s = mUserDefinesAdapter.getItem(item);
						boolean isFunction = false;
						int pos = s.indexOf('(');
						if (-1 != pos)
						{
							s = s.substring(0,pos + 1) + ")";
							isFunction = true;
						}
						else
						{
							pos = s.indexOf(' ');
							if (-1 != pos)
							{
								s = s.substring(0,pos);
							}
						}

						insertAtCursor(s,isFunction);
					}
				});
				dialog = builder.create();
				break;

			//
			// Built in functions dialog
			//
			case DIALOG_BUILTINFUNCTIONS_ID:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.builtInFunctions);
				final ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.input_item,
					getBuiltInFunctions());
				builder.setAdapter(aa,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// Built-in entries are cut only at "(". An entry without one is inserted
						// whole.
						String s = aa.getItem(item);
						boolean isFunction = false;
						int pos = s.indexOf('(');
						if (-1 != pos)
						{
							s = s.substring(0,pos + 1) + ")";
							isFunction = true;
						}

						insertAtCursor(s,isFunction);
					}
				});
				dialog = builder.create();
				break;

			//
			// Special token dialog
			//
			case DIALOG_SPECIALTOKEN_ID:
				// The first six entries (indices 0 to 5, up to "outl[ ]") are pairs. onItemClick
				// relies on that position, so reordering this list would misplace the cursor.
				final ArrayAdapter<String> aaSpecialToken = new ArrayAdapter<String>(this,
					R.layout.grid_input_item,new String[]
					{
					// brackets
					"( )",
					"[ ]",
					"{ }",
					"\" \"",
					"\' \'",
					"outl[ ]",
					"out",
					","
					// optionals
					,";"
					// operands
					,"+",
					"-",
					"*",
					"/"
					// special operands
					,"++",
					"--",
					"%",
					"&",
					"|",
					"^",
					"~"
					// logical operands
					,"&&",
					"||",
					"!"
					// more operands
					,"<<",
					">>",
					"**"
					// compare operands
					,"==",
					"!=",
					">",
					">=",
					"<",
					"<="
					// assign operands
					,"=",
					"+=",
					"-=",
					"*=",
					"/=",
					"%=",
					"&=",
					"|=",
					"^=",
					"<<=",
					">>=",
					"**="
					// special
					,"::",
					"@"});

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.specialToken);

				// Get the layout inflater
				LayoutInflater inflater =
					(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.grid_dialog,null);
				builder.setView(layout);
				dialog = builder.create();

				GridView gridview = (GridView) layout.findViewById(R.id.gridDialog);
				gridview.setAdapter(aaSpecialToken);

				// A final copy, so that the grid listener can close the dialog after an insert.
				final Dialog specialTokenDialog = dialog;

				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					public void onItemClick(AdapterView<?> parent, View v, int item, long id)
					{
						// Removing the space turns a pair into "()" or "outl[]". For item < 6 the
						// cursor then lands between the two brackets.
						String s = aaSpecialToken.getItem(item).replace(" ","");
						boolean isParenthesis = item < 6;
						insertAtCursor(s,isParenthesis);
						specialTokenDialog.dismiss();
					}
				});
				break;
		}

		return dialog;
	}

	/**
	 * The selection may run backwards, so min and max order its ends. A selection is replaced and
	 * a bare cursor inserts. Example: inserting "()" at position 3 leaves the cursor at 4, inside
	 * the brackets.
	 */
	private void insertAtCursor(String text, boolean isParenthesis)
	{
		int start = mInput.getSelectionStart();
		int end = mInput.getSelectionEnd();
		int startpos = Math.min(start,end);
		mInput.getText().replace(startpos,Math.max(start,end),text);
		// place the cursor before the closing bracket
		if (isParenthesis)
		{
			mInput.setSelection(startpos + text.length() - 1);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{

			//
			// User defined functions dialog
			//
			case DIALOG_USERDEFINEDFUNCTIONS_ID:
				// Clear all members of the list
				mUserDefinesAdapter.clear();
				// The list is rebuilt on each show so that newly defined names appear, with labels
				// first and then functions, each shortened for display.
				String[] strArray = getLabels();
				for (String s : strArray)
				{
					String st = getShortenedString(s);
					mUserDefinesAdapter.add(st);
				}
				strArray = getFunctions();
				for (String s : strArray)
				{
					String st = getShortenedString(s);
					mUserDefinesAdapter.add(st);
				}
				break;

			default:
				super.onPrepareDialog(id,dialog);
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from a non-UI thread such as the calculation
	 * worker.
	 */
	public void print(final String s, final boolean linefeed)
	{
		mUIHandler.post(new Runnable()
		{
			public void run()
			{
				printAndScroll(s,linefeed,false);
			}
		});

	}

	/**
	 * param is a path relative to USER_DIR. Returns 0 once a viewer or editor was started, and -1
	 * for an unknown command or when no app handles the intent.
	 */
	public int exec(String command, String param)
	{
		try
		{
			if ("ACTION_EDIT".equals(command))
			{

				final File file = new File(USER_DIR + File.separator + param);
				final Intent editFiles = new Intent(Intent.ACTION_EDIT);
				editFiles.setDataAndType(Uri.fromFile(file),"text/plain");
				startActivity(editFiles);
				return 0;
			}
			if ("ACTION_VIEW".equals(command))
			{
				final File file = new File(USER_DIR + File.separator + param);
				final Intent viewFiles = new Intent(Intent.ACTION_VIEW);
				viewFiles.setDataAndType(Uri.fromFile(file),"text/plain");
				startActivity(viewFiles);
				return 0;
			}
			return -1;
		}
		catch (ActivityNotFoundException ex)
		{
			return -1;
		}
	}

	/**
	 * Handles clicks on the "Done" button or on the "Calculate" button.
	 */
	private void handleInputDone(final View v)
	{
		// A press while a calculation runs sends the break signal instead. compareAndSet lets only
		// one worker start, and input that is empty or only whitespace is ignored.
		if (calculationIsRunning.get())
		{
			sendBreakSignal();
		}
		else
		{
			final String input = this.mInput.getText().toString().trim();

			if (!input.equals("") && calculationIsRunning.compareAndSet(false,true))
			{
				mCalculate.setText(R.string.calculate_cancel);

				printAndScroll(input,true,false);

				// Add the input to the inputstrings history
				mInputStrings.add(input);
				// Adjust auto complete input with the values from the preferences
				mInput
					.setAdapter(new ArrayAdapter<String>(v.getContext(),R.layout.input_item,mInputStrings
						.getInputStrings()));
				mInput.setCursorVisible(false);

				// The native calculation runs off the UI thread. Its result is handed back through
				// a field and printed in a posted runnable.
				Thread t = new Thread(new Runnable()
				{

					public void run()
					{
						// Do the calculations here
						mSolvoviaResultString = calculate(input,mUseSimpleOutput);

						//
						// Clear and enable input.
						//
						mUIHandler.post(new Runnable()
						{
							public void run()
							{
								mInput.setText("");
								mInput.setCursorVisible(true);
								mCalculate.setText(R.string.calculate);

								// out=true indents the result with six tabs, which sets it apart
								// from the echoed input.
								printAndScroll(mSolvoviaResultString,true,true);

								// Clearing the flag and resetting the break signal happen in one
								// UI-thread runnable, so no click can start a new calculation
								// between them.
								calculationIsRunning.set(false);

								resetBreakSignal();
							}
						});
					}
				});

				t.start();
			}
		}
	}

	 /**
	  * Highlights str, appends it with an optional line feed, and scrolls to the current bottom of
	  * the output view.
	  */
	 private void printAndScroll(final String str, final boolean linefeed, final boolean out) {
		 	SpannableString s =
				 mSyntaxHighlighter.highlightBlock(str,mEnableSyntaxHighlighting,true);
		 	if (out){
		 	mOutput.append("\t\t\t\t\t\t");
		 	}
		mOutput.append(s);
		if (linefeed) {
			mOutput.append("\n");
		}
		mScrollView.scrollTo(0, mOutput.getBottom());
	}

	/**
	 * Clears all user settings.
	 */
	private void clearAll()
	{
		// Clears the transcript, then resets the engine and runs autoload.k synchronously on the
		// calling thread. Both results are discarded.
		mOutput.setText("");
		calculate("ClearAll()",true);
		calculate("Load(\"autoload.k\")",true);
	}

	/**
	 * Returns true only when the engine session is usable as is, so that loadPreferences may
	 * restore the transcript. Without mounted storage the engine is cleared, a warning is printed
	 * and false is returned. With no earlier save, a fresh session is started and false is
	 * returned. When getOutIdx returns -1, the dump is loaded and a failed load falls back to
	 * clearAll. Any other getOutIdx value keeps the engine state and returns true.
	 */
	private boolean initSolvoviaEnv()
	{
		boolean bRet = false;
		if (externalStorageAvailable())
		{
			// create the folder "Solvovia" if it doesn't exists
			boolean dirCreated = USER_DIR.mkdirs();
			// The native working directory is set to USER_DIR before clearAll loads autoload.k by
			// its relative name.
			chdir(USER_DIR.getAbsolutePath());

			// if the folder is created now, we have to extract the
			// initial folders and files
			if (dirCreated)
			{
				// Each pass consumes its own stream, so the resource is opened twice. Directories
				// go first because unzipFiles needs their parent folders.
				FilesUtil.unzipDirectories(getResources().openRawResource(R.raw.kk_initial_folder),
					USER_DIR.getAbsolutePath());
				FilesUtil.unzipFiles(getResources().openRawResource(R.raw.kk_initial_folder),
					USER_DIR.getAbsolutePath());
			}
			// clearAll leaves bRet false, so a fresh session never shows a stale transcript.
			if (!mPrefsExisting)
			{
				this.clearAll();
			}
			else if (-1 == getOutIdx())
			{
				boolean deserialized = deserialize(CORE_DUMP.getAbsolutePath());
				Log.d(TAG,"deserialize: " + deserialized);
				if (deserialized)
				{
					bRet = true;
				}
				else
				{
					this.clearAll();
				}
			}
			else
			{
				bRet = true;
			}
		}
		else
		{
			calculate("ClearAll()",true);
			printAndScroll("External storage (SDCard) not mounted read/write. Session won't be saved!",
				true,false);
		}
		return bRet;
	}

	private boolean externalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Longer names are cut for the dialog list. Example: a 40-character string becomes its first
	 * 32 characters plus an ellipsis (33 characters), and a 32-character one stays unchanged.
	 */
	private String getShortenedString(String s)
	{
		int l = s.length();
		if (l > MAX_LIST_STRING_SIZE)
		{
			s = s.substring(0,Math.min(MAX_LIST_STRING_SIZE,l - 1)) + '\u2026';
		}
		return s;
	}

	//
	// JNI
	//
	static
	{
		// Loaded when the class is initialized, before any native method can be called.
		System.loadLibrary("SolvoviaJNI");
	}
	// ---------------------------------------------------------------------------------------------
	// NATIVE PART
	// ---------------------------------------------------------------------------------------------
	private native String calculate(String input, boolean simpleOutput);

	private native boolean serialize(String path);

	private native boolean deserialize(String path);

	private native String[] getBuiltInFunctions();

	private native String[] getLabels();

	private native String[] getFunctions();

	/**
	 * initSolvoviaEnv compares this value with -1 to choose between loading the dump and keeping
	 * the current engine state.
	 */
	private native int getOutIdx();

	private native void sendBreakSignal();

	private native void resetBreakSignal();

	/**
	 * Static, unlike the other natives. initSolvoviaEnv ignores its return value.
	 */
	private static native int chdir(String path);

}
