/*
 * Base for bottom-sheet screens that take a donation service URL: subclasses validate and parse
 * the URL and start the connection, while the base holds the two in-flight task fields and ties
 * them to the lifecycle. onStop cancels and drops any running TokenChecker or DonationsInfoTask;
 * onStart, if either field is still set, clears both and calls turnOnDonations to start over.
 */
package com.zenvatix.vkkast.settings;

import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenvatix.vkkast.donations.DonationsInfoTask;
import com.zenvatix.vkkast.donations.TokenChecker;

import java.net.URL;

import javax.annotation.Nullable;

public abstract class DAAbstract extends BottomSheetDialogFragment {

  @Nullable
  protected TokenChecker tokenChecker;
  @Nullable protected DonationsInfoTask donationsInfoTask;

  EditText etDAUrl;



  protected abstract URLComponents parseURLComponents(String url);

  public abstract void turnOnDonations();

  protected abstract boolean isCorrectURL(String url);

  protected boolean isCorrectHost(URL url) {
    return
        url.getHost().equals("www.donationalerts.ru") ||
            url.getHost().startsWith("www.donationalerts.com") ||
        url.getHost().startsWith("www.widget.donationalerts.com");
  }

  public class URLComponents {

    String token;
    String id;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }
  }

  @Override
  public void onStart() {
    if (tokenChecker != null || donationsInfoTask != null) {
      tokenChecker = null;
      donationsInfoTask = null;
      turnOnDonations();
    }

    super.onStart();
  }

  @Override
  public void onStop() {
    if (tokenChecker != null) {
      tokenChecker.cancel();
      tokenChecker = null;
    }
    if (donationsInfoTask != null) {
      donationsInfoTask.cancel();
      donationsInfoTask = null;
    }
    super.onStop();
  }
}
