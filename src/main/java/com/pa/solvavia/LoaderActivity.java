/*
 * Runs the entry screen that gets an activation code, registers the device through
 * ActivationManager and hands over to PlayerActivity once playlists load. The code comes from a
 * saved preference, a deep link or the input field, and the activity receives the results as its
 * own listener callbacks. Three panels (activation form, loading, error) are switched by the show
 * and hide helpers, and currentState records which one is showing. When there is no network it
 * uses a 30 second wait, a Wi‑Fi settings dialog and a background ConnectionCheckTask before it
 * retries or shows an error. A required update asks for storage permission first and then
 * continues in onRequestPermissionsResult.
 */
package com.pa.solvavia;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pa.solvavia.data.ActivationError;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.ProviderErrorType;
import com.pa.solvavia.update.AppUpdater;
import com.pa.solvavia.util.ConnectivityChecker;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoaderActivity extends AppCompatActivity implements View.OnClickListener, AppUpdater.UpdateListener, ActivationManager.ActivationListener {

  /**
   * Static, so the value is shared by every instance of the screen; showActivationForm sets it
   * true, and onCreate and restoreActivationCode clear it.
   */
  public static boolean activating = false;
  /**
   * Stays 0 until the first onCreate has stored the display density.
   */
  public static float screenDensity = 0F;
  /**
   * Set in onStop and cleared in onResume. While it is true, showDialog shows nothing and
   * onActivationFailed stops retrying.
   */
  private static boolean stopped = false;
  /**
   * Set by the exiting back press. If a playlist load completes afterwards, onPlaylistLoaded only
   * finishes instead of starting the player; onCreate and onResume clear it.
   */
  private static boolean exitRequested = false;
  /**
   * Number of back presses that exits; onKeyDown compares the press count against it with ==.
   */
  private int exitClickLimit = 2;
  EditText activationCodeInput;
  Button activateButton;
  public ProgressBar playlistProgressBar;
  private int backPressCount = 0;
  private boolean exitOnBack = true;
  private RelativeLayout loadingLayout;
  private RelativeLayout errorLayout;
  private TextView errorMessage;
  private TextView loadingMessage;
  private Button retryButton;
  private View activationLayout;
  /**
   * 0 before any panel is shown, 1 for the activation form, 2 for loading, 3 for error. The Cancel
   * button of the no-network dialog picks its message from this value.
   */
  private int currentState = 0;
  /**
   * Code that is being activated, taken from preferences or the input field. It is written back to
   * preferences only after a successful playlist load.
   */
  private String activationCode;
  private AppUpdater appUpdater;
  private SharedPreferences preferences;
  private TextView instructionsView;
  /**
   * Retries done so far; onActivationFailed compares it with retryLimit and increments it on each
   * retry.
   */
  private int retryCount = 1;
  /**
   * -1 means no limit on retries.
   */
  private int retryLimit = -1;
  /**
   * Update URL held while the storage permission request is pending, then passed to
   * appUpdater.startUpdate.
   */
  private String pendingUrl = "";
  private boolean activationSaved = false;
  private View mainFrame;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // clear any pending exit request
    exitRequested = false;

    super.onCreate(savedInstanceState);

    // store the screen density for later use
    screenDensity = this.getResources().getDisplayMetrics().density;

    // These preferences hold the saved code under the "activation_code" key.
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    //Remove title bar
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    //Remove notification bar
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Same immersive flags as hideSystemUi; they are applied here before the layout is set and
    // then again after it.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE);

    setContentView(R.layout.activity_loader);

    hideSystemUi();

    // Reset the static flag, because an earlier instance may have left it true.
    activating = false;

    activateButton = (Button) findViewById(R.id.activateButton);
    activationCodeInput = (EditText) findViewById(R.id.activationCode);
    Intent intent = getIntent();
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(Intent.ACTION_VIEW)) {
        final Uri data = intent.getData();
        if (data != null) {
          // deep link with host "activate" and the activation code as its only path segment
          if ("activate".equals(data.getHost())) {
            if (activationCodeInput != null) {
              final List<String> pathSegments = data.getPathSegments();
              // Accepts exactly one segment made of digits with an optional leading minus and
              // decimal part: "1234567890" passes, "12a" is ignored. onClick still requires
              // exactly 10 characters before activating.
              if (pathSegments != null
                  && pathSegments.size() == 1
                  && pathSegments.get(0) != null
                  && pathSegments.get(0).matches("-?\\d+(\\.\\d+)?")) {
                try {
                  // The saved code is removed synchronously before restoreActivationCode reads it
                  // at the end of onCreate. Because of that, the form opens prefilled with the
                  // linked code instead of auto-activating the old one.
                  preferences.edit().remove("activation_code").commit();
                  activationCodeInput.setText(pathSegments.get(0));
                } catch (Exception e) {
                }
              }
            }
          }
        }
      }
    }
    activationLayout = findViewById(R.id.activationLinearLayout);
    loadingLayout = (RelativeLayout) findViewById(R.id.loadingRelativeLayout);
    errorLayout = (RelativeLayout) findViewById(R.id.errorMessageRelativeLayout);
    errorMessage = (TextView) findViewById(R.id.errorMessageTextView);
    loadingMessage = (TextView) findViewById(R.id.loadingMessageTextview);
    retryButton = (Button) findViewById(R.id.retryButton);
    playlistProgressBar = (ProgressBar) findViewById(R.id.playlistLoadingProgressbar);
    instructionsView = (TextView) findViewById(R.id.instructions);
    Spanned instructions = null;
    // From Android N the mode argument is required; older versions only have the single-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      instructions = Html.fromHtml(getString(R.string.instructions), Html.FROM_HTML_MODE_LEGACY);
    } else {
      instructions = Html.fromHtml(getString(R.string.instructions));
    }
    instructionsView.setText(instructions);
    // LinkMovementMethod makes the links in the instructions clickable.
    instructionsView.setMovementMethod(LinkMovementMethod.getInstance());
    // Each URLSpan is swapped for a NoUnderlineUrlSpan with the same URL and range, so links keep
    // working but lose the underline. If anything throws, the text keeps its original underlined
    // links.
    try {
      TextView textView = instructionsView;
      Spannable spanText = new SpannableString(textView.getText());
      URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);
      for (URLSpan span : spans) {
        int start = spanText.getSpanStart(span);
        int end = spanText.getSpanEnd(span);
        spanText.removeSpan(span);
        span = new NoUnderlineUrlSpan(span.getURL());
        spanText.setSpan(span, start, end, 0);
      }
      textView.setText(spanText);
    } catch (Exception e) {
    }

    mainFrame = findViewById(R.id.main_frame);

    // register listener to activate button
    activateButton.setOnClickListener(this);
    // Retry runs the whole flow again with the current activationCode, including the network wait.
    retryButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            startActivation();
          }
        });

    // set activation code input default selection to allow user to edit by text
    activationCodeInput.setSelection(activationCodeInput.getText().length());

    // on IME done, move focus from the code input to the activate button and toggle the keyboard
    activationCodeInput.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Returning false leaves the default IME handling in place for every action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              activationCodeInput.clearFocus();
              activateButton.setSelected(true);
              activateButton.requestFocus();
              InputMethodManager imm =
                  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              // toggleSoftInput flips the keyboard state, so a keyboard that is showing gets
              // hidden.
              imm.toggleSoftInput(0, 0);
            }
            return false;
          }
        });

    appUpdater = new AppUpdater(this, this);
    // Runs last because it decides between the form and the loading panel and needs all views
    // bound above.
    restoreActivationCode();
  }

  private void showActivationForm() {

    hideSystemUi();

    currentState = 1;
    activating = true;
    hideError();
    hideLoading();

    // make sure activation form is visible
    // this maybe called from other screens so we need to ensure its visible
    activationLayout.setVisibility(View.VISIBLE);
    instructionsView.setVisibility(View.VISIBLE);
  }

  private void showError(String message) {

    currentState = 3;
    // Only one panel is visible at a time: each show method hides the other two.
    hideActivationForm();
    hideLoading();
    errorLayout.setVisibility(View.VISIBLE);
    errorMessage.setText(message);
    // Focus moves to Retry so key navigation lands on it directly.
    retryButton.requestFocus();
  }

  private void showLoading() {

    hideSystemUi();
    currentState = 2;
    playlistProgressBar.setVisibility(View.VISIBLE);
    // This resets any text set earlier. Callers that want their own text must set it after this
    // call, as the retry path in onActivationFailed does.
    loadingMessage.setText("Loading ...");
    hideActivationForm();
    hideError();
    loadingLayout.setVisibility(View.VISIBLE);
  }

  private void showLoadingMessage(String message) {

    hideSystemUi();
    currentState = 2;
    playlistProgressBar.setVisibility(View.VISIBLE);
    loadingMessage.setText(message);
    hideActivationForm();
    hideError();
    loadingLayout.setVisibility(View.VISIBLE);
  }

  private void hideActivationForm() {

    instructionsView.setVisibility(View.GONE);
    activationLayout.setVisibility(View.GONE);
  }

  private void hideLoading() {

    loadingLayout.setVisibility(View.GONE);
  }

  private void hideError() {

    errorLayout.setVisibility(View.GONE);
  }

  /**
   * Starts the activation request for the given code.
   *
   * @param code the activation code
   * @return whether the request was started
   */
  private boolean activate(String code) {

    boolean result = false;
    if (code != null) {
      try {
        final ActivationManager manager = new ActivationManager(this, code, this);
        manager.registerDevice();
        result = true;
      } catch (Exception e) {
        String msg = e.getMessage();
      }
    }
    return result;
  }

  private void startActivation() {

    // Loading is shown before the network check, so the countdown text appears in the loading
    // panel.
    showLoading();

    if (!isNetworkConnected()) {

      loadingMessage.setText("Waiting for internet connection ... 30s");
      // Ticks about once per second for 30 s. As soon as the network is up, the timer cancels
      // itself and activates; otherwise the remaining milliseconds are shown in whole seconds, so
      // 29400 ms shows "29s".
      new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long l) {
          if (isNetworkConnected()) {
            this.cancel();
            showLoading();
            activate(activationCode);
          } else {
            loadingMessage.setText("Waiting for internet connection ... " + (l / 1000) + "s");
          }
        }

        @Override
        public void onFinish() {

          showError("Please check your internet connection and click try again");
          showNoNetworkDialog();
        }
      }.start();
    } else {
      activate(activationCode);
    }
  }

  /**
   * Called from onCreate and after returning from the Wi‑Fi settings. It overwrites activationCode
   * with the saved value, so a typed code that was never saved sends the user back to the form
   * instead of being activated.
   */
  private void restoreActivationCode() {

    activationCode = preferences.getString("activation_code", null);
    if (activationCode == null) {
      activationSaved = false;
      this.activating = false;
      showActivationForm();
    } else {
      activationSaved = true;
      startActivation();
      hideSystemUi();
    }
  }

  private void showNoNetworkDialog() {

    AlertDialog.Builder builder =
        new AlertDialog.Builder(LoaderActivity.this, R.style.AlertDialogDark);
    builder.setCancelable(true);
    builder.setTitle("No Network Connection");
    builder.setMessage(
        "We were unable to detect a network connection for this device, if you wish to setup a WIFI connection please click 'Go to WIFI settings'; otherwise click 'Cancel' and then setup the network connection manually.");

    builder.setPositiveButton(
        "Go to WIFI settings",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            Intent intent = null;
            try {
              intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
              // Request code 0; the return from the settings screen is handled in
              // onActivityResult.
              startActivityForResult(intent, 0);
            }
            // if the settings screen can't be opened, close this screen
            catch (Exception e) {
              finish();
            }
          }
        });

    builder.setNegativeButton(
        "Cancel",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            hideSystemUi();

            // On the form the panel is left as it is and only a toast is shown; any other state
            // switches to the error panel.
            if (currentState != 1) {
              showError("Please setup your internet connection and click try again");
            } else {
              Toast.makeText(
                  LoaderActivity.this,
                  "Please setup your internet connection and click Activate",
                  Toast.LENGTH_LONG)
                  .show();
            }
          }
        });

    showDialog(builder);
    // Showing a dialog can reveal the system bars, so immersive mode is applied again.
    hideSystemUi();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // The request and result codes are ignored: any returning result rechecks the network and
    // restarts from the saved code.
    if (isNetworkConnected()) {
      restoreActivationCode();
    } else {
      hideSystemUi();
      showError("Please check your network connection");
    }
  }

  private boolean isNetworkConnected() {

    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    // This only reports that the active network is connected; whether the internet can actually be
    // reached is checked separately by ConnectionCheckTask.
    return activeNetInfo != null && activeNetInfo.isConnected();
  }

  @Override
  public void onClick(View view) {

    String code = activationCodeInput.getText().toString();
    // Only the length check matters: getText().toString() gives a non-null string, and an empty
    // string already fails length == 10.
    if (code != null && !code.equals("") && code.length() == 10) {
      activationCode = code;
      // When offline, the button stays enabled and only the Wi‑Fi dialog appears.
      if (!isNetworkConnected()) {
        showNoNetworkDialog();
      } else {
        this.activate(code);
        activateButton.setText(getString(R.string.activating));
        // The button stays disabled until resetActivateButton runs, which happens when the code is
        // rejected as invalid or expired.
        activateButton.setEnabled(false);
        activateButton.setAlpha(0.5F);
      }
    } else {
      Toast.makeText(this, getString(R.string.valid_ten_digit), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onResume() {

    super.onResume();
    stopped = false;
    exitRequested = false;

    hideSystemUi();
  }

  @Override
  protected void onStop() {

    super.onStop();
    stopped = true;
  }

  /**
   * Request code 1 resumes the pending app update with pendingUrl; an empty grant array means
   * the request was cancelled and is treated as denied.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {

    switch (requestCode) {
      case 1:
        {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission granted, continue with the update
            appUpdater.startUpdate(pendingUrl);
          } else {
            // permission denied, close this screen
            finish();
          }
          break;
        }
    }
  }

  @Override
  public final void showMessage(String message) {
    // Progress text from the listener is shown in the loading panel, which also becomes the
    // current state.
    showLoadingMessage(message);
  }

  @Override
  public final void setDownloadProgress(int progress) {
    // Switches the bar to determinate mode so the given value is drawn; showLoading does not
    // switch it back.
    playlistProgressBar.setIndeterminate(false);
    playlistProgressBar.setProgress(progress);
  }

  @Override
  public final void onProviderError(ProviderErrorType errorType) {
    retryLimit = 5;
    // Only PARSE, CONNECTION_TIMEOUT and unmatched types check the network before the message is
    // shown. All other types show their message at once, and no path here retries.
    boolean checkNetworkConnection = true;
    String message = "";
    switch (errorType) {
      case CONNECTION:
        message = "Unable to load playlist";
        checkNetworkConnection = false;
        break;
      case PARSE:
        message = "Error reading playlist.";
        break;
      case HTTP:
        message = "Please check your playlist url and click try again (H0002)";
        checkNetworkConnection = false;
        break;
      case CONNECTION_TIMEOUT:
        message = "Unable to load playlist connection timed out";
        break;
      case UNKNOWN_HOST:
        message = "Please check your playlist url and click try again (H0004)";
        checkNetworkConnection = false;
        break;
      case EMPTY:
        message = "Your playlist is empty or may contain invalid entries.";
        checkNetworkConnection = false;
        break;
      case FORMAT:
        message = "Invalid format. Please check your playlist URL.";
        checkNetworkConnection = false;
        break;
      case INVALID_URL:
        message = "Please check your playlist url and click try again (H0001)";
        checkNetworkConnection = false;
        break;
      case INVALID_URL_ERROR_POLL_QUEUE:
        message = "Please check your playlist url and click try again (H0003)";
        checkNetworkConnection = false;
        break;
      default:
        message = "Unexpected playlist load error.";
        break;
    }

    if (checkNetworkConnection) {
      if (!isNetworkConnected()) {
        showError(
            "There is no network connection. please connect to a network and click try again.");
      } else {
        showLoadingMessage("Checking Internet Connection");

        final String errorText = message;
        // Runs on the thread pool, so it does not wait behind other AsyncTasks. The mapped message
        // is shown only if the internet check succeeds; otherwise the generic connection message
        // replaces it.
        new ConnectionCheckTask(
            this,
            new ResultCallback() {
              @Override
              public void onCheckComplete(boolean success) {

                if (!success) {
                  showError("Please check your internet connection and click try again.");
                } else {
                  showError(errorText);
                }
              }
            })
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    } else {
      showError(message);
    }
  }

  @Override
  public final void onPlaylistLoaded(int playlistsProcessed, int playlistsFailed, boolean dataSetsReplaced) {

    final String activationCode = preferences.getString("activation_code", null);
    // Saves the code held in the field, not the value just read from preferences, and commits it
    // synchronously.
    if (this.activationCode != null) {
      activationSaved = true;
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("activation_code", this.activationCode);
      editor.commit();
    }
    if (exitRequested) {
      exitRequested = false;
      // request was made to exit application, exit and ignore if playlist was
      // completed
      finish();
    } else {
      final Intent intent = new Intent(LoaderActivity.this, PlayerActivity.class);
      intent.putExtra("playlistLoaded", true);
      // NEW_TASK with CLEAR_TASK removes this screen from the back stack before the player starts.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      hideLoading();
      startActivity(intent);
      finish();
      // The toast uses the application context because this activity has just finished. With 5
      // processed and 2 failed it reads "2 playlist(s) failed loading, 3 completed."
      if (playlistsFailed > 0) {
        Toast.makeText(
            getApplicationContext(),
            playlistsFailed
                + " playlist(s) failed loading, "
                + (playlistsProcessed - playlistsFailed)
                + " completed.",
            Toast.LENGTH_LONG)
            .show();
      }
    }
  }

  /**
   * Undoes the disabled state that onClick sets while a request is running.
   */
  private void resetActivateButton() {

    activateButton.setText(getString(R.string.activate));
    activateButton.setAlpha(1F);
    activateButton.setEnabled(true);
  }

  @Override
  public final void onActivated() {

    // Activation succeeded, so the screen switches back to the generic loading panel while later
    // callbacks report progress.
    showLoading();
  }

  @Override
  public final void onActivationFailed(ActivationError error) {

    // Because the limit is set to -1 here, the retry check below passes whenever the screen is not
    // stopped. Retries then continue until the screen stops or the internet check fails.
    retryLimit = -1;
    boolean checkNetworkConnection = true;
    String msg = "";
    AlertDialog.Builder builder;
    switch (error) {
      // This case keeps checkNetworkConnection true only to choose the "establishing connection"
      // retry text below.
      case HTTP_NEGATIVE_RESPONSE_CODE: {
        msg = "Establishing connection";
        checkNetworkConnection = true;
        break;
      }
      case HTTP_ERROR: {
        msg = "Invalid response from server.";
        checkNetworkConnection = false;
        break;
      }
      case UNABLE_TO_CONNECT: {
        msg = "Unable to connect to server";
        checkNetworkConnection = false;
        break;
      }
      case ACTIVATION_CODE_INVALID: {
        String invalidMsg;
        if (this.activationCode != null) {
          // The rejected code is put back at the end of the field so the user can edit it.
          this.activationCodeInput.setText(this.activationCode);
          this.activationCodeInput.setSelection(this.activationCodeInput.getText().length());
          this.activationCodeInput.requestFocus();
        }
        builder = new AlertDialog.Builder(LoaderActivity.this, R.style.AlertDialogDark);
        // The server's message, rendered as HTML, is preferred; local strings are used when it is
        // empty.
        if (!TextUtils.isEmpty(ActivationManager.activation.getInvalidMessage())) {
          builder.setMessage(Html.fromHtml(ActivationManager.activation.getInvalidMessage()));
        } else {
          builder.setTitle(getString(R.string.invalid_code));
          builder.setMessage(getString(R.string.invalid_message));
        }
        builder.setCancelable(false)
            .setPositiveButton(
                this.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
                });
        showDialog(builder);
        showActivationForm();
        resetActivateButton();
        // Invalid, expired and update cases return early, so they never reach the retry logic.
        return;
      }
      case ACTIVATION_CODE_EXPIRED: {
        if (this.activationCode != null) {
          this.activationCodeInput.setText(this.activationCode);
          this.activationCodeInput.setSelection(this.activationCodeInput.getText().length());
          this.activationCodeInput.requestFocus();
        }
        builder = new AlertDialog.Builder(LoaderActivity.this, R.style.AlertDialogDark);
        builder.setMessage(Html.fromHtml(ActivationManager.activation.getExpirationMessage()))
            .setCancelable(false)
            .setPositiveButton(
                this.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
                });
        showDialog(builder);
        showActivationForm();
        resetActivateButton();
        return;
      }
      case REQUIRED_UPDATE: {
        builder = new AlertDialog.Builder(LoaderActivity.this, R.style.AlertDialogDark);
        if (!TextUtils.isEmpty(ActivationManager.activation.getUpdateMessage())) {
          builder.setMessage(Html.fromHtml(ActivationManager.activation.getUpdateMessage()));
        } else {
          builder.setTitle(this.getString(R.string.new_update));
          builder.setMessage(this.getString(R.string.new_update_message));
        }
        builder.setCancelable(false)
            .setPositiveButton(
                getString(R.string.update),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    pendingUrl = ActivationManager.activation.getUpdateUrl();
                    // Request code 1 routes the answer to onRequestPermissionsResult, which starts
                    // the update with pendingUrl or finishes the screen.
                    ActivityCompat.requestPermissions(LoaderActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                  }
                });
        showDialog(builder);
        // The loading panel stays behind the update dialog, which cannot be cancelled.
        return;
      }
      default: {
        msg = "Unexpected error. ";
        checkNetworkConnection = false;
        break;
      }
    }
    if (!isNetworkConnected()) {
      showError("There is no network connection. please connect to a network and click try again.");
    } else {
      showLoadingMessage("Checking Internet Connection");

      final String failureMessage = msg;
      final boolean establishing = checkNetworkConnection;
      new ConnectionCheckTask(
          this,
          new ResultCallback() {
            @Override
            public void onCheckComplete(boolean success) {

              if (!success) {
                showError("Please check your internet connection and click try again.");
              } else {
                // Retries only while the screen is visible and within the limit. Otherwise the
                // failure message is shown as an error.
                if (!stopped && (retryCount <= retryLimit || retryLimit == -1)) {
                  // startActivation comes first because its showLoading resets the loading text;
                  // setting the text afterwards keeps the retry message visible.
                  startActivation();
                  if (!establishing) {
                    loadingMessage.setText(failureMessage + " " + getString(R.string.retrying_message));
                  } else {
                    loadingMessage.setText(getString(R.string.establishing_connection) + " ...");
                  }
                  retryCount++;
                }
                else {
                  showError(failureMessage);
                }
              }
            }
          })
          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  /**
   * Uses non-sticky immersive flags, which the system clears when the bars are revealed. That is
   * why the flags are applied again after panel changes and dialogs.
   */
  private void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }

  private void showDialog(AlertDialog.Builder builder) {
    // Showing a dialog on a stopped or finishing activity is skipped.
    if (!LoaderActivity.this.stopped && !LoaderActivity.this.isFinishing()) {
      AlertDialog dialog = builder.create();
      // The window is made non-focusable before show so the dialog does not bring back the system
      // bars. It copies the activity's system UI flags, then becomes focusable again so its
      // buttons can be used.
      dialog.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.show();
      dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
  }

  /**
   * The first back press only shows a hint; the press that makes the count reach exitClickLimit
   * (2) finishes the screen and flags the exit. Other keys are passed on to super.onKeyDown.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The count is never reset, so the two presses do not have to be consecutive.
      backPressCount++;
      if (exitOnBack && backPressCount == exitClickLimit) {
        exitRequested = true;
        finish();
      } else {
        Toast.makeText(this, "One more click to exit the app", Toast.LENGTH_SHORT).show();
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  /**
   * Receives the result of the internet reachability check; AsyncTask calls it from onPostExecute
   * on the main thread.
   */
  public interface ResultCallback {

    void onCheckComplete(boolean success);
  }

  /**
   * Static nested class, so the task keeps no implicit reference to the activity. It holds the
   * context weakly, so a collected context gives false.
   */
  public static final class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<Context> contextRef;
    private final ResultCallback callback;

    public ConnectionCheckTask(Context context, ResultCallback callback) {

      this.contextRef = new WeakReference<>(context);
      this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      return checkConnection();
    }

    @Override
    protected void onPostExecute(Boolean result) {

      if (callback != null) {
        // result is never null, because checkConnection always returns a Boolean.
        callback.onCheckComplete(result.booleanValue());
      }
    }

    private Boolean checkConnection() {

      boolean result = false;
      Context context = contextRef.get();
      if (context != null) {
        try {
          // Any exception from the checker counts as no internet access.
          result = ConnectivityChecker.hasInternetAccess(context);
        } catch (Exception e) {
          result = false;
        }
      }
      return Boolean.valueOf(result);
    }
  }

  /**
   * Keeps the URL and click handling of URLSpan and only changes how the link is drawn.
   */
  private final class NoUnderlineUrlSpan extends URLSpan {

    public NoUnderlineUrlSpan(String url) {

      super(url);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {

      // super runs first because it turns the underline on; the next line then turns it off.
      super.updateDrawState(ds);
      ds.setUnderlineText(false);
    }
  }
}
