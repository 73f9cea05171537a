/*
 * Shows a notification as a dialog fragment with an optional title, a message with tappable links
 * and an optional remote image. Callers store the content through one of the init overloads and
 * then call show. onCreateView only binds the views; onResume copies the stored fields into them
 * each time the fragment resumes. In the message, each [text|url] marker is cut down to its text
 * and made clickable, and the first copy of the store, settings and home page words from string
 * resources also becomes a link.
 */
package huu.phong.streamvpn.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.spanable.CHPlaySpan;
import huu.phong.streamvpn.spanable.GotoUrlSpan;
import huu.phong.streamvpn.spanable.SettingSpan;
import huu.phong.streamvpn.tools.StreamVPNUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationDialog extends DialogFragment implements View.OnClickListener {
  public ImageView notifyImage;
  public TextView notifyTitle;
  public TextView notifyMessage;
  /**
   * Matches [label|target]: group 1 is everything before the first pipe (it can hold no pipe), and
   * group 2 is the shortest run up to the next closing bracket. Example: "Read [Help|docs-page]
   * now" gives group 1 "Help" and group 2 "docs-page".
   */
  public static final Pattern LINKS_PATTERN = Pattern.compile("\\[([^|]*)\\|(.*?)\\]");
  public String mTitle;
  public String mMessage;
  public String mImage;

  /**
   * Only stores the values; nothing reaches the views until onResume, so this has to run before
   * the fragment resumes. A null or empty value hides the message or image, or keeps the layout's
   * title.
   */
  public void init(String message, String title, String image) {
    this.mMessage = message;
    this.mTitle = title;
    this.mImage = image;
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is chosen here so it is already set when onCreateDialog builds the dialog.
    setStyle(STYLE_NORMAL, R.style.LeaderBoardTheme);
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // The dialog itself is set to ignore outside touches and cancel requests, while the close
    // button's onClick dismisses the fragment.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);

    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.notification_dialog, container, false);
    notifyImage = view.findViewById(R.id.notifyImage);
    notifyTitle = view.findViewById(R.id.notifyTitle);
    notifyMessage = view.findViewById(R.id.notifyMessage);
    Button close = view.findViewById(R.id.closeButton);

    close.setOnClickListener(this);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (mTitle != null && !mTitle.isEmpty()) {
      notifyTitle.setText(mTitle);
    }

    if (mMessage != null && !mMessage.isEmpty()) {
      // Turns each literal backslash-n pair in the stored text into a real line break before the
      // markers are parsed.
      String input = this.mMessage.replace("\\n", "\n");
      // Seperate text link with real link first
      List<String> listText = new ArrayList<>();
      List<String> listUrl = new ArrayList<>();
      Matcher matcher = LINKS_PATTERN.matcher(input);
      // Rebuilds the message with each marker replaced by its label, while listText and listUrl
      // keep matching entries at the same index.
      StringBuffer buffer = new StringBuffer();
      while (matcher.find()) {
        String text = matcher.group(1);
        String url = matcher.group(2);
        listText.add(text);
        listUrl.add(url);
        // quoteReplacement stops a $ or a backslash in the label from being read as a group
        // reference.
        matcher.appendReplacement(buffer, Matcher.quoteReplacement(text));
      }
      matcher.appendTail(buffer);
      String message = buffer.toString();
      // Span offsets must refer to the rewritten text, so the spannable is built from message, not
      // from input.
      SpannableString spannable = new SpannableString(message);

      int startIndex, endIndex;
      // CH Play
      startIndex = message.indexOf(getString(R.string.google_play_store_name));
      if (startIndex != -1) {
        endIndex = startIndex + 7;
        spannable.setSpan(new CHPlaySpan(getContext()), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // Setting
      startIndex = message.indexOf(getString(R.string.setting_title));
      if (startIndex != -1) {
        endIndex = startIndex + 7;
        spannable.setSpan(new SettingSpan(getContext()), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // Home page
      startIndex = message.indexOf(getString(R.string.home_page_title));
      if (startIndex != -1) {
        endIndex = startIndex + 9;
        spannable.setSpan(new GotoUrlSpan(getContext(), getString(R.string.home_page_url)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // Each label is searched for again in the rewritten text. If the same text appears earlier,
      // in plain wording or in a repeated marker, the span is placed on that earlier copy instead.
      for (int i = 0; i < listText.size(); i++) {
        String text = listText.get(i);
        String url = listUrl.get(i);
        // Find first index of text within message
        startIndex = message.indexOf(text);
        endIndex = startIndex + text.length();
        spannable.setSpan(new GotoUrlSpan(getContext(), url), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      notifyMessage.setText(spannable);
      // Without LinkMovementMethod the TextView does not pass taps on to the clickable spans.
      notifyMessage.setMovementMethod(LinkMovementMethod.getInstance());
    } else {
      notifyMessage.setVisibility(View.GONE);
    }

    if (mImage != null && !mImage.isEmpty()) {
      // Glide loads the image in the background, bound to this fragment's lifecycle, and sizes it
      // to 200dp by 200dp converted to pixels.
      RequestBuilder<Drawable> builder = Glide.with(this).load(mImage);
      int px200 = StreamVPNUtils.convertDpToPixel(200f);
      RequestOptions option = new RequestOptions().override(px200, px200);
      builder.apply(option).into(notifyImage);

      notifyMessage.setPadding(notifyMessage.getPaddingLeft(), notifyMessage.getPaddingLeft(), notifyMessage.getPaddingRight(), 0);
    } else {
      notifyImage.setVisibility(View.GONE);
    }
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // super.show throws IllegalStateException when the fragment manager cannot commit, for example
    // after state has been saved. The retry waits 200 ms on the calling thread and tries once
    // more.
    try {
      super.show(manager, tag);
    } catch (IllegalStateException e) {
      System.out.println("there is an error during showing notification dialog");
      try {
        Thread.sleep(200);
        super.show(manager, tag);
      } catch (Exception ee) {
        // give up if the retry fails as well
      }
    }
  }

  /**
   * A null image makes onResume hide the image view.
   */
  public void init(String message, String title) {
    this.init(message, title, null);
  }

  /**
   * With no title, the layout's R.string.notification title stays; a fragment not yet attached has
   * no resources to read it from.
   */
  public void init(String message) {
    this.init(message, null);
  }
}
