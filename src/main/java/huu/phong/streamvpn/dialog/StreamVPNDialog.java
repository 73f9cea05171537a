/*
 * A styled alert dialog with an icon circle, title, content and confirm and cancel buttons, set up
 * through chained setters. Each setter stores a string resource id and applies it at once only if
 * the views already exist. onCreate inflates the layout, binds the views and replays every stored
 * value, so a setter has the same effect before or after show. The alert type chooses the icon and
 * circle drawables, and each button calls its listener and then dismisses the dialog.
 */
package huu.phong.streamvpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import huu.phong.streamvpn.R;

public class StreamVPNDialog extends Dialog implements View.OnClickListener {
  public View mDialogView;
  public View circleView;
  public ImageView imageView;
  public TextView mTitleTextView;
  public TextView mContentTextView;
  public Button mConfirmButton;
  public Button mCancelButton;
  /**
   * String resource ids. For cancel and confirm text, 0 means unset.
   */
  public int mConfirmText, mCancelText, mTitleText, mContentText;
  public OnClickListener mCancelListener, mConfirmListener;

  /**
   * Values passed to the constructor; a value that matches none of them leaves the layout's
   * default drawables in place.
   */
  public static final int ERROR_TYPE = 1;
  public static final int SUCCESS_TYPE = 2;
  public static final int WARNING_TYPE = 3;
  public static final int INFO_TYPE = 4;
  public static final int REVIEW_TYPE = 5;
  public static final int BUG_TYPE = 6;
  public int mType;

  /**
   * Starts non-modal, so the back button and an outside touch both close it; setModal(true) turns
   * both off.
   */
  public StreamVPNDialog(Context context, int alertType) {
    super(context, R.style.AlertDialog);
    setCancelable(true);
    setCanceledOnTouchOutside(true);
    mType = alertType;
  }

  /**
   * Before onCreate, mDialogView is null, so only mType is stored and onCreate calls this again
   * later. WARNING and REVIEW also restyle the confirm button; the other types leave the layout's
   * button background.
   */
  private void changeAlertType(int type) {
    mType = type;

    // call after created views
    if (mDialogView == null) return;

    switch (mType) {
      case ERROR_TYPE:
        circleView.setBackgroundResource(R.drawable.dialog_error_circle);
        imageView.setImageResource(R.drawable.dialog_error_sign);
        break;
      case SUCCESS_TYPE:
        circleView.setBackgroundResource(R.drawable.dialog_success_circle);
        imageView.setImageResource(R.drawable.dialog_success_sign);
        break;
      case WARNING_TYPE:
        mConfirmButton.setBackgroundResource(R.drawable.dialog_red_button_background);
        circleView.setBackgroundResource(R.drawable.dialog_warning_circle);
        imageView.setImageResource(R.drawable.dialog_warning_sign);
        break;
      case INFO_TYPE:
        circleView.setBackgroundResource(R.drawable.dialog_info_circle);
        imageView.setImageResource(R.drawable.dialog_info_sign);
        break;
      case REVIEW_TYPE:
        mConfirmButton.setBackgroundResource(R.drawable.dialog_review_button_background);
        circleView.setBackgroundResource(R.drawable.dialog_review_circle);
        imageView.setImageResource(R.drawable.dialog_review_icon);
        break;
      case BUG_TYPE:
        circleView.setBackgroundResource(R.drawable.dialog_error_circle);
        imageView.setImageResource(R.drawable.dialog_bug_sign);
        break;
    }
  }

  private StreamVPNDialog showCancelButton(boolean isShow) {
    if (mCancelButton != null) {
      mCancelButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
    return this;
  }

  private StreamVPNDialog showContentText(boolean isShow) {
    if (mContentTextView != null) {
      mContentTextView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
    return this;
  }

  @Override
  public void onClick(View v) {
    // The listener runs before dismiss, and the dialog closes whether or not a listener is set.
    // Closing with back or an outside touch calls neither listener.
    if (v.getId() == R.id.cancelButton) {
      if (mCancelListener != null) {
        mCancelListener.onClick(this);
      }
      dismiss();
    } else if (v.getId() == R.id.confirmButton) {
      if (mConfirmListener != null) {
        mConfirmListener.onClick(this);
      }
      dismiss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alert_dialog);

    // A non-null mDialogView tells changeAlertType that the views exist.
    mDialogView = findViewById(android.R.id.content);

    // init view
    circleView = findViewById(R.id.circleView);
    imageView = findViewById(R.id.imageView);
    mTitleTextView = findViewById(R.id.titleText);
    mContentTextView = findViewById(R.id.contentText);
    mConfirmButton = findViewById(R.id.confirmButton);
    mCancelButton = findViewById(R.id.cancelButton);
    mConfirmButton.setOnClickListener(this);
    mCancelButton.setOnClickListener(this);

    // set text if need
    setTitleText(mTitleText);
    setContentText(mContentText);
    setCancelText(mCancelText);
    setConfirmText(mConfirmText);

    changeAlertType(mType);
  }

  public StreamVPNDialog setCancelListener(OnClickListener listener) {
    mCancelListener = listener;
    return this;
  }

  /**
   * A nonzero id also makes the cancel button visible. With 0, the button keeps the layout's
   * visibility and text.
   */
  public StreamVPNDialog setCancelText(int id) {
    mCancelText = id;
    if (mCancelButton != null && mCancelText != 0) {
      showCancelButton(true);
      mCancelButton.setText(mCancelText);
    }

    return this;
  }

  public StreamVPNDialog setConfirmListener(OnClickListener listener) {
    mConfirmListener = listener;
    return this;
  }

  public StreamVPNDialog setConfirmText(int id) {
    mConfirmText = id;
    if (mConfirmButton != null && mConfirmText != 0) {
      mConfirmButton.setText(mConfirmText);
    }
    return this;
  }

  /**
   * Makes the content view visible whenever the view exists, whatever the id.
   */
  public StreamVPNDialog setContentText(int id) {
    mContentText = id;
    if (mContentTextView != null) {
      showContentText(true);
      mContentTextView.setText(mContentText);
    }
    return this;
  }

  /**
   * modal=true blocks both back-button cancel and outside-touch cancel; false allows both.
   */
  public StreamVPNDialog setModal(boolean modal) {
    setCancelable(!modal);
    setCanceledOnTouchOutside(!modal);
    return this;
  }

  public StreamVPNDialog setTitleText(int id) {
    mTitleText = id;
    if (mTitleTextView != null) {
      mTitleTextView.setText(mTitleText);
    }
    return this;
  }

  /**
   * The dialog's own callback type, which receives this dialog. Inside this class it takes
   * precedence over the inherited DialogInterface listener of the same name.
   */
  public interface OnClickListener {
    void onClick(StreamVPNDialog dialog);
  }
}
