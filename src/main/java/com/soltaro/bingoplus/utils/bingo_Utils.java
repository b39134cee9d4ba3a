/*
 * Static helpers shared by the app's screens: they build and show custom dialogs for alerts,
 * gifts, passwords, profiles, reports, help videos and game desks; read and write user, desk,
 * report and chat documents in Firestore; generate comma-separated number strings for games; and
 * convert dates and timestamps. Dialog builders wire their buttons to the nested listener
 * interfaces, report the user's choice as an int code, a string or an object, and close through
 * cancelDialog. Firestore helpers are asynchronous, so results arrive through listeners after each
 * task completes. Chained writes such as a gift transfer or a message send run in a fixed order
 * inside completion callbacks. Server-relative times come from getNew_interval, which adds the
 * clock offset stored by bingo_SharedHelper to the device clock.
 */
package com.soltaro.bingoplus.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.chat.bingo_Chat;
import com.soltaro.bingoplus.main.bingo_HomeActivity;
import com.soltaro.bingoplus.objects.bingo_Advice;
import com.soltaro.bingoplus.objects.bingo_Bet;
import com.soltaro.bingoplus.objects.bingo_Chats;
import com.soltaro.bingoplus.objects.bingo_Contact;
import com.soltaro.bingoplus.objects.bingo_Convo;
import com.soltaro.bingoplus.objects.bingo_Game;
import com.soltaro.bingoplus.objects.bingo_Gift;
import com.soltaro.bingoplus.objects.bingo_Help;
import com.soltaro.bingoplus.objects.bingo_Report;
import com.soltaro.bingoplus.objects.bingo_ReturnObject;
import com.soltaro.bingoplus.objects.bingo_Typing;
import com.soltaro.bingoplus.objects.bingo_User;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Callers pass in the Context and data each method needs, and asynchronous results come back
 * through the nested listener interfaces below.
 */
public class bingo_Utils {

    public static String demo = "";

    /**
     * Receives the users loaded by getUserByContain or getUserEach; after a failed grouped query
     * the list holds only what was collected before the failure.
     */
    public interface UserListInterface {
        void userList(ArrayList<bingo_User> arrUsers);
    }

    /**
     * Receives the user loaded by getUserByUserID, or null when the read fails; a missing document
     * also gives null, because toObject returns null for a nonexistent snapshot.
     */
    public interface GetUserListener {
        void getUser(bingo_User bingouser);
    }

    public interface UserExistCheckListener {
        void onChecked(bingo_User bingouser);
    }

    /**
     * Each dialog gives the int its own meaning: showAlert uses 0, 1 and 2 for its buttons,
     * dialog_Photo uses 1, 2, 3 and 99, dialog_About uses 0 and 1, and dialog_Gift passes the
     * chosen chip amount or 0.
     */
    public interface ClickListener {
        void onClick(int type);
    }

    /**
     * sendNotification calls this from its background thread, so an implementation that touches
     * views must post back to the main thread.
     */
    public interface NotificationListener {
        void onComplete(boolean isSucced, String messageId, String errorString);
    }

    /**
     * Carries a string result: the edited text from dialog_multiLineText, the new password from
     * dialog_password, or "ok" or "long" from sendMessage.
     */
    public interface CallbackStringListener {
        void onCallbackDone(String callBack);
    }

    /**
     * giftView calls this with its own type argument, the id of the send label that was clicked
     * and the chip amount selected at that moment.
     */
    public interface ClickListListener {
        void onClick(int type, int Value, int gift);
    }

    public interface CheckListener {
        void onCheck(boolean check);
    }

    /**
     * updateRewardTime passes its reward type back with the result, so one listener can tell which
     * kind of reward was saved.
     */
    public interface CheckListenerWithType {
        void onCheck(boolean check, int type);
    }

    public interface GetChatListener {
        void getChat(bingo_Chats chats);
    }

    /**
     * dialog_NewDesk passes null when its dialog is cancelled or dismissed, and getGameByID passes
     * null when the read fails or the desk document is missing.
     */
    public interface GameListener {
        void getGame(bingo_Game game);
    }

    public interface CountListener {
        void getCount(int count);
    }

    public interface ConnectListener {
        void onClick(bingo_Contact contact);
    }

    public interface AdviceListener {
        void onClick(bingo_Advice advice);
    }

    public interface BetListener {
        void getGame(bingo_Bet bet);
    }

    /**
     * Vibrates once for the given number of milliseconds: API 26 and above use a one-shot effect
     * at the default amplitude, older versions use the duration overload.
     */
    public static void shake(Context context, int length, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Refills the user's daily gift allowance to 100 of 100, stamped with today's date, and
     * reports through clickListener whether the Firestore update succeeded; update fails on a
     * missing user document, which reports false.
     */
    public static void updateUserGift(Context context, bingo_User bingouser, CheckListener clickListener) {
        bingo_Gift bingo_gift = new bingo_Gift();
        // getCurrentDate formats in UTC, so near midnight this stamp can differ from the device's
        // local calendar date.
        String dateID = getCurrentDate("ddMMyyyy", new Date());
        bingo_gift.DateVal = dateID;
        bingo_gift.GiftConst = 100;
        bingo_gift.GiftVal = 100;
        Map<String, Object> userupdate = new HashMap<>();
        userupdate.put("user_giftLimit", bingo_gift);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("bingo_users").document(bingouser.user_id);
        docRef.update(userupdate).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    clickListener.onCheck(true);
                } else {
                    clickListener.onCheck(false);
                }
            }
        });
    }

    /**
     * Inflates the inline gift picker for sending chips to recipient. Four labels show amounts
     * derived from the sender's remaining allowance, the chosen amount is kept in a one-element
     * array that the click listeners overwrite, and the send label reports it through
     * ClickListListener. inflate gets attachToRoot false, so the caller adds the returned view
     * itself.
     */
    public static View giftView(Context context, int type, ViewGroup parent, bingo_User user, bingo_User recipient, ClickListListener clickListener) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A one-element array lets the anonymous listeners write to it; the -1 start value is
        // replaced from segment 1 before the view is returned.
        final int[] selectedAmount = {-1};
        View view = layoutInflater.inflate(R.layout.view_send_gift, parent, false);
        TextView lblInfo1 = view.findViewById(R.id.lbl_info1);
        TextView lblInfo2 = view.findViewById(R.id.lbl_info2);
        TextView lblSend = view.findViewById(R.id.lbl_send);
        TextView lbl_segment1 = view.findViewById(R.id.lbl_segment1);
        TextView lbl_segment2 = view.findViewById(R.id.lbl_segment2);
        TextView lbl_segment3 = view.findViewById(R.id.lbl_segment3);
        TextView lbl_segment4 = view.findViewById(R.id.lbl_segment4);

        // A copy of the sender's allowance: GiftConst is the daily cap and GiftVal is what is left
        // of it.
        bingo_Gift gift = new bingo_Gift(user.user_giftLimit);

        // All labels start at "0" and disabled, so each tier below only enables and fills the
        // labels it uses.
        lbl_segment1.setText("0");
        lbl_segment2.setText("0");
        lbl_segment3.setText("0");
        lbl_segment4.setText("0");
        lbl_segment1.setEnabled(false);
        lbl_segment2.setEnabled(false);
        lbl_segment3.setEnabled(false);
        lbl_segment4.setEnabled(false);

        // Tiers by remaining allowance with a cap of 100: a full 100 shows 10, 25, 50 and 100; 60
        // shows 10, 25, 50, 60; 30 shows 10, 25, 30 with segment 4 off; 20 shows 10, 20; 7 shows
        // only 7 in segment 1. In each partial tier the highest enabled label carries the exact
        // remainder.
        if (gift.GiftVal == gift.GiftConst) {
            lbl_segment1.setEnabled(true);
            lbl_segment2.setEnabled(true);
            lbl_segment3.setEnabled(true);
            lbl_segment4.setEnabled(true);
            lbl_segment4.setText(gift.GiftConst + "");
            lbl_segment3.setText((gift.GiftConst / 2) + "");
            lbl_segment2.setText((gift.GiftConst / 4) + "");
            lbl_segment1.setText((gift.GiftConst / 10) + "");
        } else if (gift.GiftVal > (gift.GiftConst / 2)) {
            lbl_segment1.setEnabled(true);
            lbl_segment2.setEnabled(true);
            lbl_segment3.setEnabled(true);
            lbl_segment4.setEnabled(true);
            lbl_segment4.setText(gift.GiftVal + "");
            lbl_segment3.setText((gift.GiftConst / 2) + "");
            lbl_segment2.setText((gift.GiftConst / 4) + "");
            lbl_segment1.setText((gift.GiftConst / 10) + "");
        } else if (gift.GiftVal > (gift.GiftConst / 4)) {
            lbl_segment1.setEnabled(true);
            lbl_segment2.setEnabled(true);
            lbl_segment3.setEnabled(true);
            lbl_segment4.setEnabled(false);
            lbl_segment3.setText(gift.GiftVal + "");
            lbl_segment2.setText((gift.GiftConst / 4) + "");
            lbl_segment1.setText((gift.GiftConst / 10) + "");
        } else if (gift.GiftVal > (gift.GiftConst / 10)) {
            lbl_segment1.setEnabled(true);
            lbl_segment2.setEnabled(true);
            lbl_segment3.setEnabled(false);
            lbl_segment4.setEnabled(false);
            lbl_segment2.setText(gift.GiftVal + "");
            lbl_segment1.setText((gift.GiftConst / 10) + "");
        } else {
            lbl_segment1.setEnabled(true);
            lbl_segment2.setEnabled(false);
            lbl_segment3.setEnabled(false);
            lbl_segment4.setEnabled(false);
            lbl_segment1.setText(gift.GiftVal + "");
        }

        // The listener's parameter hides the outer inflated view, so view.getId() here is the id
        // of the send label itself.
        lblSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(type, view.getId(), selectedAmount[0]);

            }
        });

        lblInfo1.setText(context.getString(R.string.gift_message, recipient.username));
        // Clears all four highlights and then marks segment 1 as the starting choice; each segment
        // listener repeats this pair, so only one label looks selected at a time.
        setPasiveGiftLabels(context, lbl_segment1, lbl_segment2, lbl_segment3, lbl_segment4);
        lbl_segment1.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_text_fill));

        // Segment 1 is enabled in every tier, so its text is a valid default amount; with a full
        // allowance of 100 the remaining line shows 100 - 10 = 90.
        selectedAmount[0] = Integer.parseInt(lbl_segment1.getText().toString());
        lblInfo2.setText(context.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));

        // The four listeners differ only in which label they read; a label left disabled with "0"
        // does not receive clicks, so it cannot become the selection.
        lbl_segment1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(lbl_segment1.getText().toString());
                setPasiveGiftLabels(context, lbl_segment1, lbl_segment2, lbl_segment3, lbl_segment4);
                lbl_segment1.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_text_fill));
                lblInfo2.setText(context.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });

        lbl_segment2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(lbl_segment2.getText().toString());
                setPasiveGiftLabels(context, lbl_segment1, lbl_segment2, lbl_segment3, lbl_segment4);
                lbl_segment2.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_text_fill));
                lblInfo2.setText(context.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });

        lbl_segment3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(lbl_segment3.getText().toString());
                setPasiveGiftLabels(context, lbl_segment1, lbl_segment2, lbl_segment3, lbl_segment4);
                lbl_segment3.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_text_fill));
                lblInfo2.setText(context.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });

        lbl_segment4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(lbl_segment4.getText().toString());
                setPasiveGiftLabels(context, lbl_segment1, lbl_segment2, lbl_segment3, lbl_segment4);
                lbl_segment4.setBackground(ContextCompat.getDrawable(context, R.drawable.corner_text_fill));
                lblInfo2.setText(context.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });

        return view;
    }

    /**
     * Sets all four gift labels to the transparent background; callers then apply the filled
     * background to the chosen label.
     */
    private static void setPasiveGiftLabels(Context context, TextView lbl1, TextView lbl2, TextView lbl3, TextView lbl4) {
        lbl1.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        lbl2.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        lbl3.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
        lbl4.setBackground(ContextCompat.getDrawable(context, R.color.custom_transparent));
    }

    /**
     * Shows a custom alert. dialogType 90 switches to a two-choice layout where the first button
     * reports 1, the second reports 2 and its own cancel button reports nothing. Any other type
     * uses the single layout, where OK reports 1 and Cancel reports 0, and type 0 hides Cancel.
     * isCancel controls both back-button and outside-touch dismissal, and neither of those calls
     * back.
     */
    public static void showAlert(Context mContext, String txtYes, String txtNo, String txtInfo, int dialogType, boolean isCancel, ClickListener clickListener) {
        // A null context returns at once and no callback fires, so a caller must not wait for one.
        if (mContext == null) {
            return;
        }

        final Dialog alertPopUp = new Dialog(mContext);
        alertPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertPopUp.setContentView(R.layout.bingo_alert_new);

        TextView lblMessage = alertPopUp.findViewById(R.id.lbl_message);
        Button btnCancel = alertPopUp.findViewById(R.id.btn_cancel);
        Button btnOk = alertPopUp.findViewById(R.id.btn_ok);
        Button btnFirst = alertPopUp.findViewById(R.id.btn_first);
        Button btnSecond = alertPopUp.findViewById(R.id.btn_second);
        Button btnCancelMulti = alertPopUp.findViewById(R.id.btn_cancel_multi);
        LinearLayout linear_multi = alertPopUp.findViewById(R.id.linear_multi);
        LinearLayout linear_one = alertPopUp.findViewById(R.id.linear_one);
        LinearLayout linear_label = alertPopUp.findViewById(R.id.linear_label);

        linear_one.setVisibility(View.VISIBLE);
        linear_multi.setVisibility(View.GONE);

        // The single-layout buttons below are still wired for type 90, but their container is
        // hidden, so only the two-choice buttons can be pressed.
        if (dialogType == 90) {
            linear_one.setVisibility(View.GONE);
            linear_multi.setVisibility(View.VISIBLE);
            btnFirst.setText(txtYes);
            btnSecond.setText(txtNo);

            btnFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bingo_Utils.cancelDialog(alertPopUp);
                    clickListener.onClick(1);
                }
            });

            btnSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bingo_Utils.cancelDialog(alertPopUp);
                    clickListener.onClick(2);
                }
            });

            btnCancelMulti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bingo_Utils.cancelDialog(alertPopUp);
                }
            });
        }


        btnCancel.setText(txtNo);
        btnOk.setText(txtYes);
        lblMessage.setText(txtInfo);

        // Every type other than 0, including 90, makes Cancel visible in the single layout.
        if (dialogType == 0) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback runs, so the listener already sees it
                // dismissed.
                bingo_Utils.cancelDialog(alertPopUp);
                clickListener.onClick(1);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_Utils.cancelDialog(alertPopUp);
                clickListener.onClick(0);
            }
        });

        // cancelDialog swallows exceptions, so this extra close after a dismiss does not throw.
        alertPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bingo_Utils.cancelDialog(alertPopUp);
            }
        });

        alertPopUp.setCancelable(isCancel);
        alertPopUp.setCanceledOnTouchOutside(isCancel);

        // Clears the default window background so that only what the layout draws is visible.
        alertPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertPopUp.show();
    }

    /**
     * Shows a one-button information alert with the localized OK text; back and outside touches
     * also close it. mContext is cast to Activity, so a non-Activity context throws
     * ClassCastException.
     */
    public static void showAlert_basic(Context mContext, String txtInfo) {
        if (mContext == null) {
            return;
        }
        final Dialog alertPopUp = new Dialog(mContext);
        alertPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertPopUp.setContentView(R.layout.bingo_alert_new);

        TextView lblMessage = alertPopUp.findViewById(R.id.lbl_message);
        Button btnCancel = alertPopUp.findViewById(R.id.btn_cancel);
        Button btnOk = alertPopUp.findViewById(R.id.btn_ok);
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();


        btnCancel.setVisibility(View.GONE);

        btnOk.setText(mContext.getString(R.string.ok));
        lblMessage.setText(txtInfo);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_Utils.cancelDialog(alertPopUp);
            }
        });

        alertPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bingo_Utils.cancelDialog(alertPopUp);
            }
        });

        alertPopUp.setCancelable(true);
        alertPopUp.setCanceledOnTouchOutside(true);
        alertPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // show throws if the activity's window is no longer valid; the exception is discarded and
        // no alert appears.
        try {
            alertPopUp.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Full-screen text editor prefilled with info. OK passes the edited text to the callback;
     * Cancel, back and outside touches close without a callback. mContext must be an Activity
     * because of the cast below.
     */
    public static void dialog_multiLineText(Context mContext, String info, CallbackStringListener callbackStringListener) {
        final Dialog multilinePopUp = new Dialog(mContext);
        multilinePopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        multilinePopUp.setContentView(R.layout.dialog_multiline);

        EditText txView_info = multilinePopUp.findViewById(R.id.txView_info);
        Button btnCancel = multilinePopUp.findViewById(R.id.btn_cancel);
        Button btnOk = multilinePopUp.findViewById(R.id.btn_ok);
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        txView_info.setText(info);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(multilinePopUp);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dialog closes and gets the text exactly as typed,
                // including an empty string.
                callbackStringListener.onCallbackDone(txView_info.getText().toString());
                cancelDialog(multilinePopUp);
            }
        });

        multilinePopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(multilinePopUp);
            }
        });

        multilinePopUp.setCancelable(true);
        multilinePopUp.setCanceledOnTouchOutside(true);
        multilinePopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        multilinePopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        multilinePopUp.show();
    }

    /**
     * Password-change dialog. For user_type 0 the old-password field is hidden and the stored
     * user_password stands in for it. The method does not change the password itself: once
     * Firebase Auth accepts a reauthentication with the current user's email and the old password,
     * it hands the new password to the callback. mContext must be an Activity.
     */
    public static void dialog_password(Context mContext, bingo_User user, CallbackStringListener callbackStringListener) {
        final Dialog passwordPopUp = new Dialog(mContext);
        passwordPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        passwordPopUp.setContentView(R.layout.dialog_password);

        EditText txtold_password = passwordPopUp.findViewById(R.id.txtold_password);
        EditText txtnew_password = passwordPopUp.findViewById(R.id.txtnew_password);
        EditText txtrenew_password = passwordPopUp.findViewById(R.id.txtrenew_password);
        Button btnCancel = passwordPopUp.findViewById(R.id.btn_cancel);
        Button btnOk = passwordPopUp.findViewById(R.id.btn_ok);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        // Type 0 accounts are not asked for their current password.
        if (user.user_type == 0) {
            txtold_password.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(passwordPopUp);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String old_password = txtold_password.getText().toString();
                if (user.user_type == 0) old_password = user.user_password;

                String new_password = txtnew_password.getText().toString();
                String renew_password = txtrenew_password.getText().toString();

                // The checks run in this order and stop at the first failure: old password empty,
                // new equal to old, new or repeat empty, new shorter than 6 characters, new and
                // repeat different. For example, old "abc123" with new and repeat "abc12" stops at
                // the length check.
                if (old_password.isEmpty()) {
                    Toast.makeText(mContext, mContext.getString(R.string.password_empty_warrning), Toast.LENGTH_LONG).show();
                } else if (new_password.equals(old_password)) {
                    Toast.makeText(mContext, mContext.getString(R.string.same_pass_alert), Toast.LENGTH_LONG).show();
                } else if (new_password.isEmpty() || renew_password.isEmpty()) {
                    Toast.makeText(mContext, mContext.getString(R.string.general_empty_warrning), Toast.LENGTH_LONG).show();
                } else if (new_password.length() < 6) {
                    Toast.makeText(mContext, mContext.getString(R.string.password_lenght), Toast.LENGTH_LONG).show();
                } else if (!new_password.equals(renew_password)) {
                    Toast.makeText(mContext, mContext.getString(R.string.renew_password), Toast.LENGTH_LONG).show();
                } else {
                    // Auth, not the user record, checks the old password.
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    firebaseUser.reauthenticate(EmailAuthProvider.getCredential(firebaseUser.getEmail(), old_password)).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // On failure the dialog stays open with a toast so the user can try
                            // again; on success the callback gets the new password and then the
                            // dialog closes.
                            if (task.isSuccessful()) {
                                callbackStringListener.onCallbackDone(new_password);
                                cancelDialog(passwordPopUp);
                            } else {
                                Toast.makeText(mContext, mContext.getString(R.string.old_password_wrong), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        passwordPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(passwordPopUp);
            }
        });

        passwordPopUp.setCancelable(true);
        passwordPopUp.setCanceledOnTouchOutside(true);
        passwordPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        passwordPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        passwordPopUp.show();
    }

    /**
     * Builds a transparent, cancelable progress dialog but does not show it; the caller shows and
     * closes it. A null context returns null.
     */
    public static Dialog progress(Context context) {
        if (context == null) {
            return null;
        }
        final Dialog progresPopUp = new Dialog(context);
        progresPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progresPopUp.setContentView(R.layout.progress);

        ProgressBar avi = progresPopUp.findViewById(R.id.avi);

        progresPopUp.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });

        progresPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(progresPopUp);
            }
        });

        progresPopUp.setCancelable(true);
        progresPopUp.setCanceledOnTouchOutside(true);
        progresPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return progresPopUp;
    }

    /**
     * Gift dialog for sending chips to recipient. The allowance tiers follow giftView, the choice
     * is kept in a one-element array, Send reports the chosen amount and Cancel reports 0, both
     * through ClickListener. For a guest (user_type 0) a blocking alert is shown instead and this
     * dialog stays hidden.
     */
    public static void dialog_Gift(Context mContext, bingo_User user, bingo_User recipient, ClickListener clickListener) {
        final Dialog giftPopUp = new Dialog(mContext);
        // Replaced from btn_a before any click, so pressing Send without touching a button sends
        // the smallest amount on offer.
        final int[] selectedAmount = {0};
        bingo_Gift gift = new bingo_Gift(user.user_giftLimit);
        giftPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        giftPopUp.setContentView(R.layout.dialog_gift);

        ShapeableImageView imgPhoto = giftPopUp.findViewById(R.id.img_photo);
        Button btnCancel = giftPopUp.findViewById(R.id.btn_cancel);
        Button btnSend = giftPopUp.findViewById(R.id.btn_send);

        Button btn_a = giftPopUp.findViewById(R.id.btn_a);
        Button btn_b = giftPopUp.findViewById(R.id.btn_b);
        Button btn_c = giftPopUp.findViewById(R.id.btn_c);
        Button btn_d = giftPopUp.findViewById(R.id.btn_d);

        TextView lbl_userChip = giftPopUp.findViewById(R.id.lbl_userChip);
        TextView lblUsername = giftPopUp.findViewById(R.id.lbl_username);

        lblUsername.setText(recipient.username);

        btn_a.setText("0");
        btn_b.setText("0");
        btn_c.setText("0");
        btn_d.setText("0");
        btn_a.setEnabled(false);
        btn_b.setEnabled(false);
        btn_c.setEnabled(false);
        btn_d.setEnabled(false);

        // Same thresholds as giftView: with a cap of 100, a full allowance offers 10, 25, 50 and
        // 100.
        if (gift.GiftVal == gift.GiftConst) {
            btn_a.setEnabled(true);
            btn_b.setEnabled(true);
            btn_c.setEnabled(true);
            btn_d.setEnabled(true);
            btn_d.setText(gift.GiftConst + "");
            btn_c.setText((gift.GiftConst / 2) + "");
            btn_b.setText((gift.GiftConst / 4) + "");
            btn_a.setText((gift.GiftConst / 10) + "");

        } else if (gift.GiftVal > (gift.GiftConst / 2)) {
            btn_a.setEnabled(true);
            btn_b.setEnabled(true);
            btn_c.setEnabled(true);
            btn_d.setEnabled(false);
            btn_d.setText(gift.GiftVal + "");
            btn_c.setText((gift.GiftConst / 2) + "");
            btn_b.setText((gift.GiftConst / 4) + "");
            btn_a.setText((gift.GiftConst / 10) + "");
        } else if (gift.GiftVal > (gift.GiftConst / 4)) {
            btn_a.setEnabled(true);
            btn_b.setEnabled(true);
            btn_c.setEnabled(true);
            btn_d.setEnabled(false);
            btn_c.setText(gift.GiftVal + "");
            btn_b.setText((gift.GiftConst / 4) + "");
            btn_a.setText((gift.GiftConst / 10) + "");
        } else if (gift.GiftVal > (gift.GiftConst / 10)) {
            btn_a.setEnabled(true);
            btn_b.setEnabled(true);
            btn_c.setEnabled(false);
            btn_d.setEnabled(false);
            btn_b.setText(gift.GiftVal + "");
            btn_a.setText((gift.GiftConst / 10) + "");
        } else {
            btn_a.setEnabled(true);
            btn_b.setEnabled(false);
            btn_c.setEnabled(false);
            btn_d.setEnabled(false);
            btn_a.setText(gift.GiftVal + "");
        }
        // btn_a is enabled in every tier, so its amount is the default; with 7 left the default is
        // 7 and the chip line shows 0.
        selectedAmount[0] = Integer.parseInt(btn_a.getText().toString());
        lbl_userChip.setText(mContext.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and Send both report through the same onClick: Cancel passes 0 and Send
                // passes the selected amount.
                clickListener.onClick(0);
                cancelDialog(giftPopUp);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(selectedAmount[0]);
                cancelDialog(giftPopUp);
            }
        });

        // All four buttons are reset to white text on a transparent background, then btn_a gets
        // the highlight as the starting choice.
        setPasive(mContext, btn_a, btn_b, btn_c, btn_d);
        btn_a.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_buy_back));

        btn_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(btn_a.getText().toString());
                setPasive(mContext, btn_a, btn_b, btn_c, btn_d);
                btn_a.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_buy_back));
                lbl_userChip.setText(mContext.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });
        btn_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(btn_b.getText().toString());
                setPasive(mContext, btn_a, btn_b, btn_c, btn_d);
                btn_b.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_buy_back));
                lbl_userChip.setText(mContext.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });
        btn_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(btn_c.getText().toString());
                setPasive(mContext, btn_a, btn_b, btn_c, btn_d);
                btn_c.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_buy_back));
                lbl_userChip.setText(mContext.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });

        btn_d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAmount[0] = Integer.parseInt(btn_d.getText().toString());
                setPasive(mContext, btn_a, btn_b, btn_c, btn_d);
                btn_d.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_buy_back));
                lbl_userChip.setText(mContext.getString(R.string.chip_remain, (gift.GiftVal - selectedAmount[0]) + ""));
            }
        });


        giftPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(giftPopUp);
            }
        });

        // Density is truncated to an int, so a density of 2.75 gives 2 and a corner radius of 40
        // pixels.
        float density = mContext.getResources().getDisplayMetrics().density;
        int dpi = (int) (density);

        // An empty photo URL or a hidden picture loads the bundled placeholder instead of the
        // network image.
        if (recipient.user_photoURL.isEmpty() || recipient.user_isHidePic) {
            Glide.with(mContext)
                    .load(ContextCompat.getDrawable(mContext, R.drawable.foxy))
                    .into(imgPhoto);
        } else {
            Glide.with(mContext)
                    .load(recipient.user_photoURL)
                    .transform(new CenterCrop(), new RoundedCorners(20 * dpi))
                    .into(imgPhoto);
        }

        giftPopUp.setCancelable(true);
        giftPopUp.setCanceledOnTouchOutside(true);
        giftPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog is fully built first, but a guest only sees the alert and giftPopUp is left
        // unshown.
        if (user.user_type == 0) {
            bingo_Utils.showAlert_basic(mContext, mContext.getString(R.string.guest_gift_block));
        } else {
            giftPopUp.show();
        }
    }

    /**
     * Transfers chips. It first increments the receiver's user_chip by amount, and only after that
     * succeeds does it decrement the sender's chips and store the reduced gift allowance.
     * FieldValue.increment is applied on the server, so other changes to the same balance are not
     * overwritten. The result comes back through checkListener.
     */
    public static void sendGift(Context mContext, int amount, bingo_User reciverUser, bingo_User senderUser, CheckListener checkListener) {
        bingo_Gift gift_sender = new bingo_Gift(senderUser.user_giftLimit);
        // The new allowance is computed from the sender object's in-memory copy; for example,
        // GiftVal 60 and amount 25 stores 35.
        gift_sender.GiftVal = gift_sender.GiftVal - amount;

        Map<String, Object> senderUpdateVal = new HashMap<>();
        senderUpdateVal.put("user_chip", FieldValue.increment(-amount));
        senderUpdateVal.put("user_giftLimit", gift_sender);

        Map<String, Object> reciverUpdate = new HashMap<>();
        reciverUpdate.put("user_chip", FieldValue.increment(amount));

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("bingo_users").document(reciverUser.user_id);
        docRef.update(reciverUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    DocumentReference docRef = db.collection("bingo_users").document(senderUser.user_id);
                    docRef.update(senderUpdateVal).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                checkListener.onCheck(false);
                                return;
                            }
                            // The listener hears true before the chat message is written, and the
                            // message's own result is ignored; this call passes notif_type 3.
                            String message = senderUser.username + " " + mContext.getString(R.string.send_gift_message, amount);
                            checkListener.onCheck(true);
                            bingo_Utils.sendMessage(senderUser, reciverUser, message, new CallbackStringListener() {
                                @Override
                                public void onCallbackDone(String callBack) {

                                }
                            }, 3);
                        }
                    });
                } else {
                    // A failed receiver update reports false and leaves the sender's document
                    // untouched.
                    checkListener.onCheck(false);
                }
            }
        });
    }

    /**
     * Profile card for bingouser. type picks the three action icons: 0 add, gift, block; 10 gift,
     * delete chat, block; 20 accept, reject, block; 21 gift, cancel invite, block; 30 re-add with
     * the first two dimmed and disabled. Other types keep the layout's icons. The icons report 1,
     * 2 and 3 and the delete icon reports 99; the dialog is returned unshown.
     */
    public static Dialog dialog_Photo(Context mContext, bingo_User bingouser, bingo_User currentUser, int type, boolean isDelete, ClickListener clickListener) {
        final Dialog photoPopUp = new Dialog(mContext);
        photoPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoPopUp.setContentView(R.layout.dialog_photo);

        ImageView imgPhoto = photoPopUp.findViewById(R.id.img_photo);
        ImageView imgFirst = photoPopUp.findViewById(R.id.img_first);
        ImageView imgSecond = photoPopUp.findViewById(R.id.img_second);
        ImageView imgThird = photoPopUp.findViewById(R.id.img_third);
        ImageView imgDelete = photoPopUp.findViewById(R.id.img_delete);
        TextView lblFlag = photoPopUp.findViewById(R.id.lbl_flag);
        TextView lblName = photoPopUp.findViewById(R.id.lbl_name);
        EditText txtInfo = photoPopUp.findViewById(R.id.txt_info);
        // The info text is shown read-only in an EditText that has been made non-editable.
        disableEditText(txtInfo);
        lblName.setText(bingouser.username);
        txtInfo.setText(bingouser.user_info);
        Button btnClose = photoPopUp.findViewById(R.id.btn_close);

        // Wires the report panels that live in the same layout and swap places with the main
        // panel.
        report(photoPopUp, bingouser, currentUser, mContext);

        if (isDelete) {
            imgDelete.setVisibility(View.VISIBLE);
        } else {
            imgDelete.setVisibility(View.GONE);
        }

        // An empty info string is replaced by a placeholder text drawn at 70% opacity.
        if (bingouser.user_info.isEmpty()) {
            txtInfo.setAlpha(0.7f);
            txtInfo.setText(mContext.getString(R.string.empty_info));
        }

        // Converts the country code to a flag emoji; codes localeToEmoji cannot convert fall back
        // to its default symbol.
        lblFlag.setText(localeToEmoji(bingouser.user_countryID));

        if (type == 0) {
            imgFirst.setImageResource(R.drawable.new_add);
            imgSecond.setImageResource(R.drawable.new_send_gift);
            imgThird.setImageResource(R.drawable.new_block_chat);
        } else if (type == 10) {
            imgFirst.setImageResource(R.drawable.new_send_gift);
            imgSecond.setImageResource(R.drawable.new_delete_chat);
            imgThird.setImageResource(R.drawable.new_block_chat);
        } else if (type == 20) {
            imgFirst.setImageResource(R.drawable.new_accept_friend);
            imgSecond.setImageResource(R.drawable.new_reject);
            imgThird.setImageResource(R.drawable.new_block_chat);
        } else if (type == 21) {
            imgFirst.setImageResource(R.drawable.new_send_gift);
            imgSecond.setImageResource(R.drawable.new_cancel_invite);
            imgThird.setImageResource(R.drawable.new_block_chat);
        } else if (type == 30) {
            imgFirst.setImageResource(R.drawable.new_add);
            imgFirst.setAlpha(0.5f);
            imgFirst.setEnabled(false);
            imgSecond.setImageResource(R.drawable.new_send_gift);
            imgSecond.setAlpha(0.5f);
            imgSecond.setEnabled(false);
            imgThird.setImageResource(R.drawable.new_re_add);
        }

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(99);
            }
        });

        imgFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(1);
            }
        });

        imgSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(2);
            }
        });

        imgThird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(3);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(photoPopUp);
            }
        });

        photoPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(photoPopUp);
            }
        });

        float density = mContext.getResources().getDisplayMetrics().density;
        int dpi = (int) (density);

        // The network photo is used only when a URL exists and the user has not hidden the
        // picture; otherwise the larger bundled placeholder is shown.
        if (!bingouser.user_photoURL.isEmpty() && !bingouser.user_isHidePic) {
            Glide.with(mContext)
                    .load(bingouser.user_photoURL)
                    .transform(new CenterCrop(), new RoundedCorners(20 * dpi))
                    .into(imgPhoto);
        } else {
            Glide.with(mContext)
                    .load(ContextCompat.getDrawable(mContext, R.drawable.new_foxy_bigs))
                    .into(imgPhoto);
        }

        photoPopUp.setCancelable(true);
        photoPopUp.setCanceledOnTouchOutside(true);
        photoPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        photoPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoPopUp;
    }

    /**
     * Wires the report flow inside a profile dialog. The report icon swaps the main panel for the
     * reason panel. Each of the three reason buttons sends the same prepared bingo_Report with
     * type 1, 2 or 3, and success swaps to a confirmation panel. Cancel and the confirmation's
     * close button bring the main panel back.
     */
    private static void report(Dialog dialog, bingo_User bingouser, bingo_User currentUser, Context mContext) {
        LinearLayout linear_main = dialog.findViewById(R.id.linear_main);
        LinearLayout linear_report = dialog.findViewById(R.id.linear_report);
        LinearLayout linear_reportAlert = dialog.findViewById(R.id.linear_reportAlert);
        LinearLayout linear_reportInside = dialog.findViewById(R.id.linear_reportInside);
        ImageView imgReport = dialog.findViewById(R.id.img_report);
        Button btn_a = dialog.findViewById(R.id.btn_a);
        Button btn_b = dialog.findViewById(R.id.btn_b);
        Button btn_c = dialog.findViewById(R.id.btn_c);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnCloseAlert = dialog.findViewById(R.id.btn_closeAlert);

        linear_reportAlert.setVisibility(View.GONE);
        linear_reportInside.setVisibility(View.VISIBLE);

        // The report object is built once, when the dialog is set up, so its date and time mark
        // when the dialog was set up rather than the button press; each reason press only changes
        // report_type on that same object.
        bingo_Report bingo_report = new bingo_Report();
        bingo_report.report_toUserId = bingouser.user_id;
        bingo_report.report_complainant = currentUser.user_id;
        bingo_report.report_toUserName = bingouser.username;
        bingo_report.report_complainantName = currentUser.username;
        // report_date is written in UTC through getCurrentDate, and report_time is the
        // server-corrected epoch milliseconds.
        bingo_report.report_date = getCurrentDate("dd MM/yyyy HH:mm", new Date());
        bingo_report.report_time = getNew_interval();

        // The answer to a report of any of the three reasons
        CheckListener reportSent = new CheckListener() {
            @Override
            public void onCheck(boolean check) {
                // A failed write keeps the reason panel visible and shows a generic error alert.
                if (!check) {
                    showAlert_basic(mContext, mContext.getString(R.string.general_error));
                    return;
                }
                linear_reportAlert.setVisibility(View.VISIBLE);
                linear_reportInside.setVisibility(View.GONE);
            }
        };

        imgReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_main.setVisibility(View.GONE);
                linear_report.setVisibility(View.VISIBLE);
            }
        });

        btn_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_report.report_type = 1;
                sendReport(bingo_report, reportSent);
            }
        });

        btn_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_report.report_type = 2;
                sendReport(bingo_report, reportSent);
            }
        });

        btn_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_report.report_type = 3;
                sendReport(bingo_report, reportSent);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_main.setVisibility(View.VISIBLE);
                linear_report.setVisibility(View.GONE);
            }
        });

        // Restores all four panels to their starting visibility, so a second report starts again
        // from the reason list.
        btnCloseAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linear_main.setVisibility(View.VISIBLE);
                linear_report.setVisibility(View.GONE);
                linear_reportAlert.setVisibility(View.GONE);
                linear_reportInside.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Adds a report to the reported user's document in bingo_reports. Each report is stored as a
     * field keyed by a random 15-character string, so several reports on one user collect as
     * separate fields. The document is read first because update fails on a missing document,
     * while set creates it.
     */
    public static void sendReport(bingo_Report bingo_report, CheckListener checkListener) {
        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put(bingo_HomeActivity.getRandomString(15), bingo_report);

        DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("bingo_reports")
                .document(bingo_report.report_toUserId);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A failed read reports false and writes nothing.
                if (!task.isSuccessful()) {
                    checkListener.onCheck(false);
                } else if (task.getResult().exists()) {
                    docRef.update(reportMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            checkListener.onCheck(task.isSuccessful());
                        }
                    });
                } else {
                    // set on a missing document creates it holding just this report field.
                    docRef.set(reportMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            checkListener.onCheck(task.isSuccessful());
                        }
                    });
                }
            }
        });
    }

    /**
     * Linear scan with equals that returns true at the first match; an empty list returns false.
     */
    public static boolean checkListContain(List<String> list, String value) {
        for (String item : list) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the field display-only: no focus, no input, no cursor, no key listener and a
     * transparent background.
     */
    private static void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Shows a help entry. An empty faq_media shows the answer text; otherwise the media URI plays
     * in a VideoView with a play/pause button and a seek bar measured in milliseconds. The ticker
     * runnable is kept in a one-element array because it is created inside onPrepared but also
     * reposted by the play button.
     */
    public static void dialog_Help(Context mContext, bingo_Help bingo_help) {
        final Dialog helpPopUp = new Dialog(mContext);
        final Runnable[] onEverySecond = new Runnable[1];
        helpPopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpPopUp.setContentView(R.layout.dialog_help_detail);

        ImageButton btn_play = helpPopUp.findViewById(R.id.btn_play);
        FrameLayout frame_video = helpPopUp.findViewById(R.id.frame_video);
        FrameLayout frame_help_lbl = helpPopUp.findViewById(R.id.frame_help_lbl);
        VideoView videoView_help = helpPopUp.findViewById(R.id.videoView_help);
        TextView lblHelp = helpPopUp.findViewById(R.id.lbl_help);
        Button btnClose = helpPopUp.findViewById(R.id.btn_close);
        Button btnCloseLbl = helpPopUp.findViewById(R.id.btn_close_lbl);

        btnCloseLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(helpPopUp);
            }
        });

        SeekBar seekBar_video = helpPopUp.findViewById(R.id.seekBar_video);

        // In text mode none of the video listeners are set, and the play button sits in the hidden
        // video frame.
        if (bingo_help.faq_media.isEmpty()) {
            frame_video.setVisibility(View.GONE);
            frame_help_lbl.setVisibility(View.VISIBLE);
            lblHelp.setText(bingo_help.faq_answer);
        } else {
            btn_play.setImageResource(R.drawable.new_play);
            frame_video.setVisibility(View.VISIBLE);
            frame_help_lbl.setVisibility(View.GONE);
            videoView_help.setVideoURI(Uri.parse(bingo_help.faq_media));

            videoView_help.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    btn_play.setImageResource(R.drawable.new_play);
                }
            });

            videoView_help.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // refreshes the seek bar once a second while the video plays
                    onEverySecond[0] = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reposts itself only while the video plays, so pausing
                            // or completion ends the one-second loop; the play button starts it
                            // again.
                            if (seekBar_video != null) {
                                seekBar_video.setProgress(videoView_help.getCurrentPosition());
                            }
                            if (videoView_help.isPlaying()) {
                                seekBar_video.postDelayed(onEverySecond[0], 1000);
                            }
                        }
                    };
                    btn_play.setImageResource(R.drawable.new_pause);
                    // Duration and position are both in milliseconds, so the seek bar's progress
                    // maps directly to the video position.
                    seekBar_video.setMax(videoView_help.getDuration());
                    seekBar_video.postDelayed(onEverySecond[0], 1000);
                }
            });

            // start is called before preparation finishes; VideoView begins playback once the
            // media is prepared.
            videoView_help.start();

            seekBar_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; without this check the ticker's setProgress
                    // would seek the video to its own position every second.
                    if (fromUser) {
                        videoView_help.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView_help.isPlaying()) {
                    videoView_help.pause();
                    btn_play.setImageResource(R.drawable.new_play);
                } else {
                    btn_play.setImageResource(R.drawable.new_pause);
                    // Reads the duration again and restarts the ticker, because the previous loop
                    // stopped when playback paused.
                    seekBar_video.setMax(videoView_help.getDuration());
                    seekBar_video.postDelayed(onEverySecond[0], 1000);
                    videoView_help.start();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(helpPopUp);
            }
        });

        helpPopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(helpPopUp);
            }
        });

        helpPopUp.setCancelable(true);
        helpPopUp.setCanceledOnTouchOutside(true);
        helpPopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        helpPopUp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        helpPopUp.show();
    }

    /**
     * About dialog. It plays a bundled raw video with media controls as soon as the video is
     * prepared, shows the app version, and reports share as 0 (the dialog stays open) and like as
     * 1 (the dialog closes). It is returned unshown, and mContext must be an Activity because
     * keyboard hiding casts it.
     */
    public static Dialog dialog_About(Context mContext, int videoResource, ClickListener clickListener) {
        final Dialog dialog_About = new Dialog(mContext);
        dialog_About.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_About.setContentView(R.layout.dialog_about);

        Button btnClose = dialog_About.findViewById(R.id.btn_close);
        ImageView imgShare = dialog_About.findViewById(R.id.img_share);
        ImageView imgLike = dialog_About.findViewById(R.id.img_like);
        TextView lblVersion = dialog_About.findViewById(R.id.lbl_version);
        VideoView videoView_about = dialog_About.findViewById(R.id.videoView_about);

        // The android.resource scheme addresses the raw resource by package name and numeric
        // resource id.
        Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + videoResource);
        MediaController mediaController = new MediaController(mContext);
        mediaController.setAnchorView(videoView_about);
        videoView_about.setMediaController(mediaController);
        videoView_about.setVideoURI(uri);
        videoView_about.requestFocus();
        videoView_about.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView_about.start();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_hideKeyboard((Activity) mContext);
                cancelDialog(dialog_About);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBingoPlus(mContext);
                clickListener.onClick(0);
            }
        });

        imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bingo_hideKeyboard((Activity) mContext);
                cancelDialog(dialog_About);
                clickListener.onClick(1);
            }
        });

        dialog_About.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelDialog(dialog_About);
            }
        });

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // The label reads v:name(code); for example, version name 2.1 with code 35 gives
            // "v:2.1(35)".
            lblVersion.setText("v:" + pInfo.versionName + "(" + pInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dialog_About.setCancelable(true);
        dialog_About.setCanceledOnTouchOutside(true);
        dialog_About.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog_About;
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup throws.
     */
    public static int bingoVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
        }
        return versionCode;
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup throws.
     */
    public static String bingoVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        return versionName;
    }

    /**
     * Opens the system share chooser with the share text followed by the link stored in
     * bingo_SharedHelper, then hides the keyboard; mContext must be an Activity.
     */
    public static void shareBingoPlus(Context mContext) {
        String shareText = mContext.getString(R.string.share_text) + "\n\n" + bingo_SharedHelper.getLinkUpdate(mContext);
        if (shareText.isEmpty()) {
            shareText = mContext.getString(R.string.share_text)
                    + "\n\nAndroid:https://play.google.com/store/apps/details?id=com.soltaro.bingoplus\n\nApple: https://apps.apple.com/us/app/bingo-plus-game/id1491688724";
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.app_name)));
        bingo_hideKeyboard((Activity) mContext);
    }

    /**
     * Null or empty input returns false before Android's EMAIL_ADDRESS pattern is tried.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Opens the store page with ACTION_VIEW; if no app can handle the URL, startActivity throws
     * ActivityNotFoundException.
     */
    public static void openGooglePlay(Context mContext) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.soltaro.bingoplus")));
    }

    /**
     * Read-only summary of an existing desk before joining. It highlights the speed (0 to 3 map to
     * the 32, 54, 75 and 99 buttons) and the autopilot (0, 3, 5 or 10 seconds), shows taken and
     * total seats, and shows the public and assistant flags on disabled switches. Start reports
     * true only while a seat is free; Close, shown when isClose is non-zero, and dismissal report
     * false. mContext must be an Activity.
     */
    public static Dialog dialog_JoinGame(Context mContext, bingo_Game game, int isClose, CheckListener checkListener) {
        final Dialog gamePopUp = new Dialog(mContext);
        gamePopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gamePopUp.setContentView(R.layout.dialog_join_desk);

        TextView lblId = gamePopUp.findViewById(R.id.lbl_id);
        TextView lblBet = gamePopUp.findViewById(R.id.lbl_bet);
        TextView lblCount = gamePopUp.findViewById(R.id.lbl_count);
        Button btn_manuel = gamePopUp.findViewById(R.id.btn_manuel);
        Button btn_3sc = gamePopUp.findViewById(R.id.btn_3sc);
        Button btn_5sc = gamePopUp.findViewById(R.id.btn_5sc);
        Button btn_10sc = gamePopUp.findViewById(R.id.btn_10sc);
        Button btn_32 = gamePopUp.findViewById(R.id.btn_32);
        Button btn_54 = gamePopUp.findViewById(R.id.btn_54);
        Button btn_75 = gamePopUp.findViewById(R.id.btn_75);
        Button btn_99 = gamePopUp.findViewById(R.id.btn_99);
        Button btnClose = gamePopUp.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.GONE);
        Switch switch_public = gamePopUp.findViewById(R.id.switch_public);
        Switch switch_help = gamePopUp.findViewById(R.id.switch_help);
        Button btnStart = gamePopUp.findViewById(R.id.btn_start);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        // All speed buttons are reset first, so one valid speed ends with one highlight and an
        // unknown speed leaves none highlighted.
        setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
        if (game.game_speed == 0) {
            btn_32.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_speed == 1) {
            btn_54.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_speed == 2) {
            btn_75.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_speed == 3) {
            btn_99.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        }

        btn_manuel.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btn_3sc.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btn_5sc.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btn_10sc.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        if (game.game_autoPilot == 0) {
            btn_manuel.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_autoPilot == 3) {
            btn_3sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_autoPilot == 5) {
            btn_5sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        } else if (game.game_autoPilot == 10) {
            btn_10sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_button_fill));
        }

        lblId.setText("" + game.game_id);
        lblBet.setText("" + game.game_bet);
        // Reads as taken/capacity, for example 3/4.
        lblCount.setText(game.game_totalPlayers + "/" + game.game_playerCount);

        switch_public.setEnabled(false);
        switch_help.setEnabled(false);

        if (game.game_hasAssistant == 0) {
            switch_help.setChecked(false);
        } else if (game.game_hasAssistant == 1) {
            switch_help.setChecked(true);
        }

        // A full desk shows a dimmed full label, and the start listener checks the same condition,
        // so pressing it does nothing.
        if (game.game_totalPlayers < game.game_playerCount) {
            btnStart.setText(mContext.getString(R.string.join));
            btnStart.setAlpha(1.0f);
        } else {
            btnStart.setText(mContext.getString(R.string.full));
            btnStart.setAlpha(0.5f);
        }

        if (game.game_isPublic == 0) {
            switch_public.setChecked(false);
        } else if (game.game_isPublic == 1) {
            switch_public.setChecked(true);
        }

        gamePopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                checkListener.onCheck(false);
                cancelDialog(gamePopUp);
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (game.game_totalPlayers < game.game_playerCount) {
                    checkListener.onCheck(true);
                    cancelDialog(gamePopUp);
                }
            }
        });

        // This replaces the earlier GONE according to isClose.
        if (isClose == 0) {
            btnClose.setVisibility(View.GONE);
        } else {
            btnClose.setVisibility(View.VISIBLE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkListener.onCheck(false);
                cancelDialog(gamePopUp);
            }
        });

        gamePopUp.setCancelable(true);
        gamePopUp.setCanceledOnTouchOutside(true);
        gamePopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return gamePopUp;
    }

    /**
     * Desk-creation dialog. It fills a new bingo_Game with defaults: speed 0 with a 33 pool,
     * autopilot 3, the user as creator and admin, and the player limit from settings. The user can
     * then change bet, seats, speed, autopilot, visibility and assistant, and Start completes the
     * game and hands it to gameListener. Cancel and dismissal pass null. Back and outside touches
     * are disabled, so the user must press a button. mContext must be an Activity.
     */
    public static void dialog_NewDesk(Context mContext, bingo_User bingouser, int game_type, GameListener gameListener, int maxBet) {
        final Dialog gamePopUp = new Dialog(mContext);
        gamePopUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gamePopUp.setContentView(R.layout.dialog_new_desk);

        bingo_Game game = new bingo_Game();
        game.game_speed = 0;
        game.game_admin = bingouser.user_id;
        game.game_creator = bingouser.user_id;
        // Speed 0 goes with a maxNumber of 33; each speed button below keeps game_speed,
        // game_numbers and game_bet_numbers in step.
        game.game_numbers = getGameNumbers(33);
        game.game_bet_numbers = getBetNumbers(33);
        game.game_type = game_type;
        game.game_autoPilot = 3;
        game.game_saloon = bingouser.user_saloon;
        game.game_playerCount = bingo_SharedHelper.getLimitPlayer(mContext);
        // Captured before the seat spinner can lower game_playerCount, so the seat list is built
        // from the configured limit.
        int playerLimit = game.game_playerCount;

        TextView lblId = gamePopUp.findViewById(R.id.lbl_id);
        Spinner spinner_bet = gamePopUp.findViewById(R.id.spinner_bet);
        Spinner spinner_count_player = gamePopUp.findViewById(R.id.spinner_count_player);
        Button btn_32 = gamePopUp.findViewById(R.id.btn_32);
        Button btn_54 = gamePopUp.findViewById(R.id.btn_54);
        Button btn_75 = gamePopUp.findViewById(R.id.btn_75);
        Button btn_99 = gamePopUp.findViewById(R.id.btn_99);
        LinearLayout linear_cpu = gamePopUp.findViewById(R.id.linear_cpu);
        FrameLayout frame_user_active = gamePopUp.findViewById(R.id.frame_user_active);
        Button btn_manuel = gamePopUp.findViewById(R.id.btn_manuel);
        Button btn_3sc = gamePopUp.findViewById(R.id.btn_3sc);
        Button btn_5sc = gamePopUp.findViewById(R.id.btn_5sc);
        Button btn_10sc = gamePopUp.findViewById(R.id.btn_10sc);

        // The starting highlights match the game defaults: the 3-second autopilot and the 32 speed
        // button.
        setPasiveSecond(mContext, btn_manuel, btn_3sc, btn_5sc, btn_10sc);
        btn_3sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
        setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
        btn_32.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));

        Switch switch_public = gamePopUp.findViewById(R.id.switch_public);
        Switch switch_help = gamePopUp.findViewById(R.id.switch_help);
        Button btnCancel = gamePopUp.findViewById(R.id.btn_cancel);
        Button btnStart = gamePopUp.findViewById(R.id.btn_start);

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        String gameID;
        // Type 1 desks get an "ID" prefix and start public with the seat spinner enabled; type 0
        // desks get a "BINGOFOX" prefix and start private with the CPU panel shown. Any other type
        // gets an empty id. The random part is 9 characters, upper-cased.
        if (game.game_type == 1) {
            gameID = "ID" + bingo_HomeActivity.getRandomString(9).toUpperCase();
            switch_public.setChecked(true);
            spinner_count_player.setEnabled(true);
            linear_cpu.setVisibility(View.GONE);
            frame_user_active.setVisibility(View.VISIBLE);
            game.game_isPublic = 1;
        } else if (game.game_type == 0) {
            game.game_isPublic = 0;
            gameID = "BINGOFOX" + bingo_HomeActivity.getRandomString(9).toUpperCase();
            switch_public.setChecked(false);
            spinner_count_player.setEnabled(false);
            frame_user_active.setVisibility(View.GONE);
            linear_cpu.setVisibility(View.VISIBLE);
        } else {
            gameID = "";
        }
        lblId.setText(gameID);
        game.game_id = gameID;

        // One bet step per 100 chips of the cap, limited by the user's chips; maxBet 1000 with 450
        // chips gives 4 steps: 100, 200, 300 and 400.
        int betCount = maxBet / 100;
        if (maxBet > bingouser.user_chip) {
            betCount = bingouser.user_chip / 100;
        }

        ArrayList<String> betList = new ArrayList<>();
        // Below 100 chips the only choice is the whole balance, for example 60.
        if (bingouser.user_chip < 100) {
            betList.add("" + bingouser.user_chip);
        } else {
            for (int k = 0; k < betCount; k++) {
                betList.add("" + (k * 100 + 100));
            }
        }

        ArrayAdapter<String> betAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_desk_item_transparent, betList);
        betAdapter.setDropDownViewResource(R.layout.spinner_desk_item_transparent);
        spinner_bet.setAdapter(betAdapter);
        // The second entry, such as 200, is preselected when there is one; the spinner reports the
        // initial selection through onItemSelected after layout, and that is what writes game_bet.
        spinner_bet.setSelection(0);
        if (betList.size() > 1) {
            spinner_bet.setSelection(1);
        }

        spinner_bet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                game.game_bet = Integer.parseInt(betList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayList<String> userCount = new ArrayList<>();
        // Seat choices count down from the limit to 2, so a limit of 4 gives 4, 3 and 2, with the
        // first one selected.
        for (int k = playerLimit; k > 1; k--) {
            userCount.add("" + k);
        }

        ArrayAdapter<String> countAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_desk_item_transparent, userCount);
        countAdapter.setDropDownViewResource(R.layout.spinner_desk_item_transparent);
        spinner_count_player.setAdapter(countAdapter);

        spinner_count_player.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                game.game_playerCount = Integer.parseInt(userCount.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btn_manuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasiveSecond(mContext, btn_manuel, btn_3sc, btn_5sc, btn_10sc);
                btn_manuel.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_autoPilot = 0;
            }
        });

        btn_3sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasiveSecond(mContext, btn_manuel, btn_3sc, btn_5sc, btn_10sc);
                btn_3sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_autoPilot = 3;
            }
        });

        btn_5sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasiveSecond(mContext, btn_manuel, btn_3sc, btn_5sc, btn_10sc);
                btn_5sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_autoPilot = 5;
            }
        });

        btn_10sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasiveSecond(mContext, btn_manuel, btn_3sc, btn_5sc, btn_10sc);
                btn_10sc.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_autoPilot = 10;
            }
        });

        // Each speed button regenerates both number strings for its pool: the 32, 54, 75 and 99
        // buttons use 33, 55, 76 and 100, for speeds 0 to 3.
        btn_32.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
                btn_32.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_speed = 0;
                game.game_numbers = getGameNumbers(33);
                game.game_bet_numbers = getBetNumbers(33);
            }
        });

        btn_54.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
                btn_54.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_speed = 1;
                game.game_numbers = getGameNumbers(55);
                game.game_bet_numbers = getBetNumbers(55);
            }
        });

        btn_75.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
                btn_75.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_numbers = getGameNumbers(76);
                game.game_bet_numbers = getBetNumbers(76);
                game.game_speed = 2;
            }
        });

        btn_99.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasive(mContext, btn_32, btn_54, btn_75, btn_99);
                btn_99.setBackground(ContextCompat.getDrawable(mContext, R.drawable.new_segment));
                game.game_numbers = getGameNumbers(100);
                game.game_bet_numbers = getBetNumbers(100);
                game.game_speed = 3;
            }
        });

        // Only type 0 desks swap the CPU panel and the active-user frame here; for type 1 the
        // switch only toggles the seat spinner and the public flag.
        switch_public.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    game.game_isPublic = 1;
                    spinner_count_player.setEnabled(true);
                    if (game.game_type == 0) {
                        linear_cpu.setVisibility(View.GONE);
                        frame_user_active.setVisibility(View.VISIBLE);
                    }
                } else {
                    game.game_isPublic = 0;
                    spinner_count_player.setEnabled(false);
                    if (game.game_type == 0) {
                        linear_cpu.setVisibility(View.VISIBLE);
                        frame_user_active.setVisibility(View.GONE);
                    }
                }
            }
        });

        switch_help.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    game.game_hasAssistant = 1;
                } else {
                    game.game_hasAssistant = 0;
                }
            }
        });

        gamePopUp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                gameListener.getGame(null);
                cancelDialog(gamePopUp);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameListener.getGame(null);
                cancelDialog(gamePopUp);
            }
        });

        // Completes the game: the CPU card from speed and hard level, every drawn number still
        // remaining, the alive flag, a UTC creation date, the server-corrected creation time and a
        // pot equal to one bet.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(gamePopUp);
                game.game_cpu_numbers = cpuGameNumbers(game.game_speed, bingo_SharedHelper.getBingoFoxHardLevel());
                game.game_numbers_remain = game.game_numbers;
                game.game_isAlive = 1;
                game.game_createDate = getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
                game.game_createTime = getNew_interval();
                game.game_totalChip = game.game_bet;
                gameListener.getGame(game);
            }
        });

        gamePopUp.setCancelable(false);
        gamePopUp.setCanceledOnTouchOutside(false);
        gamePopUp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        gamePopUp.show();
    }

    /**
     * Builds the CPU's 24-number card. A coin flip picks the path: on heads with hardLevel -1 the
     * card comes from getUserNumbersEmpty over the full pool; in every other case the top of the
     * pool is lowered by (speed + 1) × hardLevel. Speeds other than 0 to 3 return an empty string.
     */
    public static String cpuGameNumbers(int speed, int hardLevel) {
        if (new Random().nextInt(2) % 2 == 0) {
            if (hardLevel == -1) {
                if (speed == 0) {
                    return getUserNumbersEmpty(33);
                }
                if (speed == 1) {
                    return getUserNumbersEmpty(55);
                }
                if (speed == 2) {
                    return getUserNumbersEmpty(76);
                }
                if (speed == 3) {
                    return getUserNumbersEmpty(100);
                }
            } else {
                // For example, speed 1 and hardLevel 2 give reduce 4 and a pool of 55 - 4 = 51, so
                // the card holds numbers 1 to 50.
                int reduce = (speed + 1) * hardLevel;
                if (speed == 0) {
                    return getUserNumbers(33 - reduce);
                }
                if (speed == 1) {
                    return getUserNumbers(55 - reduce);
                }
                if (speed == 2) {
                    return getUserNumbers(76 - reduce);
                }
                if (speed == 3) {
                    return getUserNumbers(100 - reduce);
                }
            }
        } else {
            // With hardLevel -1 on this branch, reduce is negative and the pool grows; speed 0
            // gives 33 + 1 = 34 and numbers 1 to 33.
            int reduce = (speed + 1) * hardLevel;
            if (speed == 0) {
                return getUserNumbers(33 - reduce);
            }
            if (speed == 1) {
                return getUserNumbers(55 - reduce);
            }
            if (speed == 2) {
                return getUserNumbers(76 - reduce);
            }
            if (speed == 3) {
                return getUserNumbers(100 - reduce);
            }
        }
        return "";
    }

    /**
     * Returns 24 random numbers from 1 to maxNumber - 1, joined by commas; repeats can occur
     * because draws are not checked. maxNumber must be at least 2 because nextInt needs a positive
     * bound; 33 gives values 1 to 32.
     */
    public static String getUserNumbers(int maxNumber) {
        String numbers = "";
        for (int k = 0; k < 24; k++) {
            String number = "" + (new Random().nextInt(maxNumber - 1) + 1);
            if (numbers.isEmpty()) {
                numbers = number;
            } else {
                numbers = numbers + "," + number;
            }
        }
        return numbers;
    }

    /**
     * Works like getUserNumbers, except that the second entry is replaced by 0.
     */
    private static String getUserNumbersEmpty(int maxNumber) {
        String numbers = "";
        for (int k = 0; k < 24; k++) {
            String number = "" + (new Random().nextInt(maxNumber - 1) + 1);
            if (k == 1) {
                number = "0";
            }
            if (numbers.isEmpty()) {
                numbers = number;
            } else {
                numbers = numbers + "," + number;
            }
        }
        return numbers;
    }

    /**
     * Returns a random ordering of 1 to maxNumber - 1 as a comma list: draws repeat and duplicates
     * are discarded until every value has been taken. 33 gives all of 1 to 32 in random order;
     * maxNumber must be at least 2.
     */
    public static String getGameNumbers(int maxNumber) {
        Random random = new Random();
        List<Integer> used = new ArrayList<>();
        String numbers = "";
        int limit;
        do {
            // limit is the same on every pass, and the loop ends once used holds that many
            // distinct values.
            limit = maxNumber - 1;
            int number = random.nextInt(limit) + 1;
            if (!used.contains(number)) {
                used.add(number);
                if (numbers.isEmpty()) {
                    numbers = "" + number;
                } else {
                    numbers = numbers + "," + number;
                }
            }
        } while (used.size() < limit);
        return numbers;
    }

    /**
     * Picks distinct bet numbers and returns them sorted: 6 for a 33 pool, 8 for 55, 10 for 76 and
     * 12 for 100. Each draw is nextInt(maxNumber - betCount - 3) + 4, so 33 gives values 4 to 27
     * and 55 gives 4 to 47.
     */
    public static String getBetNumbers(int maxNumber) {
        Random random = new Random();
        List<Integer> betNumbers = new ArrayList<>();
        int betCount;
        if (maxNumber == 33) {
            betCount = 6;
        } else if (maxNumber == 55) {
            betCount = 8;
        } else if (maxNumber == 76) {
            betCount = 10;
        } else if (maxNumber == 100) {
            betCount = 12;
        } else {
            betCount = 0;
        }
        do {
            int number = random.nextInt(maxNumber - (betCount + 3)) + 4;
            if (!betNumbers.contains(number)) {
                betNumbers.add(number);
            }
        } while (betNumbers.size() < betCount);
        // Sorted numerically before joining, for example "5,12,19".
        Collections.sort(betNumbers);
        String numbers = "";
        for (Integer number : betNumbers) {
            if (numbers.isEmpty()) {
                numbers = "" + number;
                continue;
            }
            numbers = numbers + "," + number;
        }
        return numbers;
    }

    private static int checkIfContains(List<Integer> list, int value, int maxNumber) {
        Random random = new Random();
        while (!list.contains(value)) {
            random.nextInt(maxNumber - 1);
        }
        return -1;
    }

    /**
     * Resets four buttons to white text on a transparent background before one of them is
     * highlighted; used for the gift buttons and the speed buttons.
     */
    private static void setPasive(Context mContext, Button btnA, Button btnB, Button btnC, Button btnD) {
        btnA.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnB.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnC.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnD.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnA.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnB.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnC.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnD.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
    }

    /**
     * Same reset as setPasive, used for the autopilot buttons.
     */
    private static void setPasiveSecond(Context mContext, Button btnA, Button btnB, Button btnC, Button btnD) {
        btnA.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnB.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnC.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnD.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnA.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnB.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnC.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
        btnD.setBackground(ContextCompat.getDrawable(mContext, R.color.custom_transparent));
    }

    /**
     * Turns a two-letter uppercase country code into a flag emoji by shifting each letter into the
     * regional indicator range. A null string, or one shorter than two characters, throws and
     * keeps the default string; lowercase letters shift outside the indicator range and form no
     * flag.
     */
    public static String localeToEmoji(String countryCode) {
        String flag = "\ud83c\udfc1";
        try {
            // regional indicator symbols start at U+1F1E6 for 'A'
            int firstLetter = Character.codePointAt(countryCode, 0) + 127397;
            // 127397 is 0x1F1E6 minus 65, the code of 'A', so 'A' maps to 0x1F1E6 and 'Z' maps to
            // 0x1F1FF.
            int secondLetter = Character.codePointAt(countryCode, 1) + 127397;
            flag = new String(Character.toChars(firstLetter)).concat(new String(Character.toChars(secondLetter)));
        } catch (Exception ex) {
        }
        return flag;
    }

    /**
     * Closes a dialog with cancel, dismiss and hide, ignoring null and any exception; the dialogs
     * here also call it from their own dismiss listeners.
     */
    public static void cancelDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.cancel();
                dialog.dismiss();
                dialog.hide();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Marks the user online or offline using the given id, or else the signed-in user's uid; with
     * neither, nothing is written.
     */
    public static void setOnForeground(boolean isForeground, String user_id, Context context) {
        if (user_id != null && !user_id.isEmpty()) {
            updateOnlineStatus(isForeground, user_id, context);
        } else {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                updateOnlineStatus(isForeground, firebaseUser.getUid(), context);
            }
        }
    }

    /**
     * Writes presence fields to the user document without waiting for the result: the UTC
     * last-online text, server-corrected and raw device milliseconds, a Firestore server
     * timestamp, the platform and the app version. If the version lookup fails, the name stays
     * empty and the code 0.
     */
    private static void updateOnlineStatus(boolean isOnline, String user_id, Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currentDate = getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
        Map<String, Object> userUpdate = new HashMap<>();
        userUpdate.put("user_last_online_date", currentDate);
        userUpdate.put("user_onlineTime", getNew_interval());
        userUpdate.put("user_isonline", isOnline);
        userUpdate.put("user_device", "Android");
        userUpdate.put("user_versionCode", versionCode);
        userUpdate.put("user_versionName", versionName);
        userUpdate.put("user_timeDevice", get_deviceInterval());
        // Firestore fills this field at commit time, unlike the two client-side millisecond values
        // written beside it.
        userUpdate.put("user_timeStampServer", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("bingo_users").document(user_id).update(userUpdate);
    }

    /**
     * The shared pattern has four fraction digits; SimpleDateFormat pads milliseconds to that
     * width, so 45 ms prints as 0045.
     */
    public static String customDateFormat() {
        return "yyyy-MM-dd HH:mm:ss.SSSS";
    }

    /**
     * Parses in the device time zone and returns null when the text does not match the pattern.
     */
    public static Date stringToDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat(customDateFormat());//"yyyy-MM-dd HH:mm:ss.SSSS"
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Current time formatted in UTC with the shared pattern.
     */
    public static String getUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat(customDateFormat());//"yyyy-MM-dd HH:mm:ss.SSSS"
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        return sdf.format(now);
    }

    /**
     * Wraps epoch milliseconds in a Date; a time zone only comes into play when the Date is
     * formatted.
     */
    public static Date getDateFromTimeStamp(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return cal.getTime();
    }

    /**
     * Formats pdt in the device zone, reads that text back as UTC and formats it in the device
     * zone again, which shifts it by the device offset; on a UTC+3 device, 12:00 becomes 15:00.
     */
    public static String utcToLocal(Date pdt) {
        SimpleDateFormat sdf = new SimpleDateFormat(customDateFormat());//"yyyy-MM-dd HH:mm:ss.SSSS"
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {

            date = sdf.parse(dateToString(pdt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Formats in the device time zone.
     */
    public static String dateToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(customDateFormat());//"yyyy-MM-dd HH:mm:ss.SSSS"
        return sdf.format(date);
    }

    /**
     * Formats in UTC whatever the device zone is; gift DateVal, report dates and presence dates
     * are written with it.
     */
    public static String getCurrentDate(String format, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);//"dd MM/yyyy HH:mm:ss"
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Formats in the device time zone, unlike getCurrentDate.
     */
    public static String getStringByDate(String format, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Raw device clock in epoch milliseconds, boxed as Object for the Firestore map.
     */
    private static Object get_deviceInterval() {
        Date now = new Date();
        return now.getTime();
    }

    /**
     * Device time plus the stored server offset; it gives the same value as getNew_interval.
     */
    public static Long getServer_timeInterval() {
        Date now = new Date();
        return now.getTime() + bingo_SharedHelper.getServerTimeDifference();
    }

    /**
     * Server-corrected epoch milliseconds: the device clock plus the difference saved in
     * bingo_SharedHelper, so a device 1000 ms behind uses an offset of +1000.
     */
    public static Long getNew_interval() {
        Date now = new Date();
        return now.getTime() + bingo_SharedHelper.getServerTimeDifference();
    }

    /**
     * Milliseconds left until startTime on the corrected clock; the value turns negative once
     * startTime has passed.
     */
    public static long getRewardCount(long startTime) {
        return startTime - getNew_interval();
    }

    /**
     * Formats milliseconds as minutes and seconds with a leading "0" and two-digit seconds: 125000
     * gives "02:05". Minutes are not folded into hours.
     */
    public static String getRewardMinutes(long millis) {
        String minutesS = millis / 60000 + "";

        long seconds = (millis % 60000) / 1000;
        String secondS = "";

        if (seconds < 10) {
            secondS = "0" + seconds;
        } else {
            secondS = seconds + "";
        }

        return "0" + minutesS + ":" + secondS;
    }

    /**
     * Sets the next reward time to the corrected now plus addingMilisecond and writes the reward
     * by type: 0 sets user_chip to value, 1 or 2 set user_slotRights, 3 refills the gift allowance
     * to 100 of 100 for today, and 4 stores value as bet_count in the active game. Values replace
     * the stored ones rather than adding to them, and any other type writes only the reward time.
     */
    public static void updateRewardTime(bingo_User bingouser, int addingMilisecond, int value, int type, CheckListenerWithType checkListenerWithType) {
        Map<String, Object> userUpdate = new HashMap<>();
        long updateNumber = getNew_interval() + addingMilisecond;
        userUpdate.put("user_rewardTime", updateNumber);
        if (type == 0) {//chip reward
            userUpdate.put("user_chip", value);
        } else if (type == 1 || type == 2) {//slot reward
            userUpdate.put("user_slotRights", value);
        } else if (type == 3) {//gift
            bingo_Gift bingo_gift = new bingo_Gift();
            String dateID = getCurrentDate("ddMMyyyy", new Date());
            bingo_gift.DateVal = dateID;
            bingo_gift.GiftConst = 100;
            bingo_gift.GiftVal = 100;
            userUpdate.put("user_giftLimit", bingo_gift);
        } else if (type == 4) {//save game
            // Changes the user's in-memory active_game map in place; active_game and its game_bet
            // entry must exist, or this line throws.
            Map<String, Object> active_game = bingouser.active_game;
            Map<String, Object> bet = (Map<String, Object>) active_game.get("game_bet");
            bet.put("bet_count", value);
            active_game.put("game_bet", bet);
            userUpdate.put("active_game", active_game);
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("bingo_users").document(bingouser.user_id);
        docRef.update(userUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    checkListenerWithType.onCheck(true, type);
                } else {
                    checkListenerWithType.onCheck(false, type);
                }
            }
        });
    }

    /**
     * Hides the soft keyboard through the focused view; nothing happens without an activity or a
     * focused view.
     */
    public static void bingo_hideKeyboard(Activity activity) {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Loads the users whose user_id appears in a comma-separated list. whereIn accepts at most ten
     * values, so up to ten ids go in one query and longer lists are split into groups fetched one
     * after another by getUserEach. Users come back in query-result order, not in list order.
     */
    public static void getUserByContain(String associate, UserListInterface users) {
        ArrayList<bingo_User> bingo_users = new ArrayList<bingo_User>();
        String id[] = associate.split(",");
        // If this single query fails, the listener is not called.
        if (id.length <= 10) {
            FirebaseFirestore.getInstance().
                    collection("bingo_users").
                    whereIn("user_id", Arrays.asList(id))
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            bingo_User bingouser = document.toObject(bingo_User.class);
                            bingo_users.add(bingouser);
                        }
                        users.userList(bingo_users);
                    }
                }
            });
        } else {
            // whereIn accepts at most 10 values, so the ids are queried in groups
            ArrayList<List<String>> idGroups = new ArrayList<List<String>>();
            int groupSize = 10;
            // Rounds up: 23 ids give 2 full groups plus 1, that is 3 groups of 10, 10 and 3.
            int groupCount = id.length / groupSize;
            if (id.length % groupSize != 0) {
                groupCount++;
            }

            int start = 0;
            for (int i = 0; i < groupCount; i++) {
                List<String> group = new ArrayList<String>();

                for (int k = 0; k < 10; k++) {
                    group.add(id[start]);
                    start++;
                    // Stops the last group at the end of the array.
                    if (start == id.length) {
                        break;
                    }
                }

                idGroups.add(group);
            }

            getUserEach(idGroups, bingo_users, 0, new UserListInterface() {
                @Override
                public void userList(ArrayList<bingo_User> arrUsers) {
                    users.userList(arrUsers);
                }
            });
        }

    }

    /**
     * Fetches group number count, appends its users to the shared bingo_users list, then calls
     * itself for the next group from inside the callback, so one query runs at a time. After the
     * last group, or after any failed query, the listener gets everything collected so far.
     */
    public static void getUserEach(ArrayList<List<String>> idGroups, ArrayList<bingo_User> bingo_users, int count, UserListInterface users) {
        final int[] finalcount = {count};
        List<String> groupIds = idGroups.get(finalcount[0]);
        FirebaseFirestore.getInstance().
                collection("bingo_users").
                whereIn("user_id", groupIds)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        bingo_User bingouser = document.toObject(bingo_User.class);
                        bingo_users.add(bingouser);
                    }
                    if (finalcount[0] == idGroups.size() - 1) {
                        users.userList(bingo_users);
                    } else {
                        finalcount[0]++;
                        getUserEach(idGroups, bingo_users, finalcount[0], new UserListInterface() {
                            @Override
                            public void userList(ArrayList<bingo_User> arrUsers) {
                                users.userList(arrUsers);
                            }
                        });
                    }
                } else {
                    users.userList(bingo_users);
                }
            }
        });
    }

    /**
     * Reads one user document; the listener gets null when the read fails, and also when the
     * document is missing, because toObject returns null for a missing snapshot.
     */
    public static void getUserByUserID(String user_id, GetUserListener getUserListener) {
        FirebaseFirestore db =
                FirebaseFirestore.getInstance();
        DocumentReference docRef =
                db.collection("bingo_users").document(user_id);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    bingo_User bingouser = task.getResult().toObject(bingo_User.class);
                    getUserListener.getUser(bingouser);
                } else {
                    getUserListener.getUser(null);
                }
            }
        });
    }

    /**
     * Reads one desk document from bingo_desks, with the same null results as getUserByUserID.
     */
    public static void getGameByID(String game_id, GameListener game) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("bingo_desks").document(game_id);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    bingo_Game snapGame = task.getResult().toObject(bingo_Game.class);
                    game.getGame(snapGame);
                } else {
                    game.getGame(null);
                }
            }
        });
    }

    /**
     * Field map used to update a conversation; convo_initial_time, convo_initial_date and
     * convo_search_string are left out, so an update keeps the values written when the
     * conversation was created.
     */
    public static Map<String, Object> convoMap(bingo_Convo bingo_convo) {
        Map<String, Object> convoMap = new HashMap<>();
        convoMap.put("convo_last_message", bingo_convo.convo_last_message);
        convoMap.put("convo_type", bingo_convo.convo_type);
        convoMap.put("convo_id", bingo_convo.convo_id);
        convoMap.put("convo_isread", bingo_convo.convo_isread);
        convoMap.put("convo_user_id", bingo_convo.convo_user_id);
        convoMap.put("convo_date", bingo_convo.convo_date);
        convoMap.put("convo_time", bingo_convo.convo_time);
        convoMap.put("convo_check_read", bingo_convo.convo_check_read);
        convoMap.put("convo_message_sender", bingo_convo.convo_message_sender);

        return convoMap;
    }

    /**
     * Sends a chat message. Messages longer than 1024 characters get "long" and nothing is
     * written. Otherwise one message id is written under both users' chat collections, each user's
     * conversation entry is created or updated, a push is sent when the recipient is in the
     * sender's friend list, and both users' chat lists gain each other's id. The callback gets
     * "ok" only when the sender's own copy is saved.
     */
    public static void sendMessage(bingo_User bingouser, bingo_User bingo_userChatter, String message, CallbackStringListener callbackListener, int notif_type) {
        if (message.length() > 1024) {
            callbackListener.onCallbackDone("long");
        } else {
            long newTime = getNew_interval();
            // The date text uses the device zone through getStringByDate while the number is
            // server-corrected; getNew_interval is called twice, so the two can differ by a few
            // milliseconds.
            String newDate = getStringByDate("dd MM/yyyy HH:mm:ss", getDateFromTimeStamp(getNew_interval()));

            String chat_id = UUID.randomUUID().toString();
            bingo_Chat bingo_chat = getChatObject(message, 0, chat_id, newDate, newTime,
                    bingouser.user_id, bingo_userChatter.user_id);
            bingo_Chat bingo_chatter = getChatObject(message, 0, chat_id, newDate, newTime,
                    bingouser.user_id, bingo_userChatter.user_id);
            // The sender's entry points at the chatter and is marked read; the recipient's entry
            // points at the sender, is unread and has convo_check_read set to true.
            bingo_Convo bingo_convo = getConvo(message, 0, chat_id, bingo_userChatter.user_id,
                    newDate, newTime, false, true);
            bingo_Convo bingo_convoRec = getConvo(message, 0, chat_id, bingouser.user_id,
                    newDate, newTime, true, false);

            // Document paths: bingo_chat/{owner}/chat_list/{other} holds conversation summaries,
            // bingo_chat/{owner}/{other}/{chat_id} holds the messages, and
            // bingo_chat/{owner}/chat_typing_listener/{other} holds the typing state.
            DocumentReference docConvoRule = FirebaseFirestore
                    .getInstance()
                    .collection("bingo_chat")
                    .document(bingouser.user_id)
                    .collection("chat_list")
                    .document(bingo_userChatter.user_id);

            DocumentReference docConvoRuleRec = FirebaseFirestore
                    .getInstance()
                    .collection("bingo_chat")
                    .document(bingo_userChatter.user_id)
                    .collection("chat_list")
                    .document(bingouser.user_id);

            DocumentReference docChatRule = FirebaseFirestore
                    .getInstance().collection("bingo_chat")
                    .document(bingouser.user_id)
                    .collection(bingo_userChatter.user_id)
                    .document(chat_id);

            DocumentReference docChatRuleRec = FirebaseFirestore
                    .getInstance().collection("bingo_chat")
                    .document(bingo_userChatter.user_id)
                    .collection(bingouser.user_id)
                    .document(chat_id);

            DocumentReference docTypingLister = FirebaseFirestore
                    .getInstance().collection("bingo_chat")
                    .document(bingouser.user_id)
                    .collection("chat_typing_listener")
                    .document(bingo_userChatter.user_id);

            DocumentReference docTypingListerRec = FirebaseFirestore
                    .getInstance().collection("bingo_chat")
                    .document(bingo_userChatter.user_id)
                    .collection("chat_typing_listener")
                    .document(bingouser.user_id);
            docChatRule.set(bingo_chat).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        callbackListener.onCallbackDone("ok");
                    }
                    // The recipient's copy and everything after it run whether or not the sender's
                    // write succeeded, and their results are not checked.
                    docChatRuleRec.set(bingo_chatter);

                    if (bingouser.user_friendsArray.contains(bingo_userChatter.user_id)) {
                        sendNotificationMessage(bingouser, bingo_userChatter, message, notif_type);
                    }

                    docConvoRule.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                // Only the sender's conversation document is read: if it exists,
                                // both sides are updated with convoMap; otherwise both are created
                                // with set, together with their typing documents and search
                                // strings.
                                if (task.getResult().exists()) {
                                    docConvoRule.update(convoMap(bingo_convo));
                                    docConvoRuleRec.update(convoMap(bingo_convoRec));
                                    docTypingLister.update("convo_is_typing", false);
                                } else {
                                    bingo_Typing bingo_typing = new bingo_Typing();
                                    bingo_typing.convo_is_typing = false;
                                    docTypingLister.set(bingo_typing);
                                    docTypingListerRec.set(bingo_typing);

                                    // The search text is username and user_name lowercased,
                                    // followed by user_surname as stored, with no separator; the
                                    // sender's entry is searched by the chatter's names and the
                                    // recipient's entry by the sender's names.
                                    String searchStringA = bingo_userChatter.username.toLowerCase() + bingo_userChatter.user_name.toLowerCase() + bingo_userChatter.user_surname;
                                    // The initial time is set 100 ms before the first message's
                                    // time.
                                    bingo_convo.convo_initial_time = newTime - 100;
                                    bingo_convo.convo_initial_date = newDate;
                                    bingo_convo.convo_search_string = searchStringA;

                                    String searchStringB = bingouser.username.toLowerCase() + bingouser.user_name.toLowerCase() + bingouser.user_surname;
                                    bingo_convoRec.convo_initial_time = newTime - 100;
                                    bingo_convoRec.convo_initial_date = newDate;
                                    bingo_convoRec.convo_search_string = searchStringB;

                                    docConvoRule.set(bingo_convo);
                                    docConvoRuleRec.set(bingo_convoRec);

                                }
                            }
                        }
                    });
                }
            });

            // Runs right after the chat write is started, without waiting for it: the in-memory
            // list gains the id first, then the whole array is written to the user document.
            if (!bingouser.user_chatListArray.contains(bingo_userChatter.user_id)) {
                bingouser.user_chatListArray.add(bingo_userChatter.user_id);
                FirebaseFirestore.getInstance().collection("bingo_users").
                        document(bingouser.user_id).update("user_chatListArray", bingouser.user_chatListArray);
            }

            if (!bingo_userChatter.user_chatListArray.contains(bingouser.user_id)) {
                bingo_userChatter.user_chatListArray.add(bingouser.user_id);
                FirebaseFirestore.getInstance().collection("bingo_users").
                        document(bingo_userChatter.user_id).
                        update("user_chatListArray", bingo_userChatter.user_chatListArray);
            }
        }
    }

    /**
     * Builds an unread message object with the given sender, receiver, text and time.
     */
    public static bingo_Chat getChatObject(String chat_message, int chat_type, String chat_id, String chat_date, long chat_time, String chat_sender, String chat_reciver) {
        bingo_Chat bingo_chat = new bingo_Chat();
        bingo_chat.chat_id = chat_id;
        bingo_chat.chat_sender = chat_sender;
        bingo_chat.chat_reciver = chat_reciver;
        bingo_chat.chat_message = chat_message;
        bingo_chat.chat_date = chat_date;
        bingo_chat.chat_isread = false;
        bingo_chat.chat_type = chat_type;
        bingo_chat.chat_time = chat_time;
        return bingo_chat;
    }

    /**
     * convo_message_sender comes from the signed-in user's uid rather than a parameter, so a user
     * must be signed in when this is called.
     */
    public static bingo_Convo getConvo(String convo_last_message, int convo_type, String chat_id, String chat_receiver, String chat_date, long chat_time, boolean convo_check_read, boolean convo_isread) {
        String chat_sender = FirebaseAuth.getInstance().getCurrentUser().getUid();

        bingo_Convo convo = new bingo_Convo();
        convo.convo_last_message = convo_last_message;
        convo.convo_type = convo_type;
        convo.convo_id = chat_id;
        convo.convo_isread = convo_isread;
        convo.convo_message_sender = chat_sender;
        convo.convo_user_id = chat_receiver;
        convo.convo_date = chat_date;
        convo.convo_time = chat_time;
        convo.convo_check_read = convo_check_read;
        return convo;
    }

    /**
     * Reads the push server key from bingo_NotificationServerID/notification and, when the key is
     * present and non-empty, sends the push. The sender name is user_name when it is set and
     * non-empty, otherwise username. The push result is ignored.
     */
    private static void sendNotificationMessage(bingo_User bingo_user, bingo_User bingo_userChatter, String message, int notif_type) {
        FirebaseFirestore.getInstance()
                .collection("bingo_NotificationServerID").
                document("notification").
                get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    String notificationServerKey = (String) task.getResult().get("key");
                    if (notificationServerKey != null) {
                        if (!notificationServerKey.isEmpty()) {
                            String senderName = bingo_user.username;
                            if (bingo_user.user_name != null) {
                                if (!bingo_user.user_name.isEmpty())
                                    senderName = bingo_user.user_name;
                            }
                            String token = bingo_userChatter.user_token;
                            sendNotification(notificationServerKey, senderName, bingo_userChatter, message, token, new NotificationListener() {
                                @Override
                                public void onComplete(boolean isSucced, String messageId, String errorString) {
                                }
                            }, notif_type);

                        }
                    }
                }
            }
        });
    }

    /**
     * Inner message map for getNewChat; chat_date is the current UTC time, and chat_type is
     * written as 0 whatever conevoType holds.
     */
    private static Object getChatDictionary(String text, String convoId, long convoTime, int conevoType, bingo_User to, bingo_User from) {
        Map<String, Object> chatInnerMap = new HashMap<>();
        String convoDate = getCurrentDate("dd MM/yyyy HH:mm:ss", new Date());
        chatInnerMap.put("chat_id", convoId);
        chatInnerMap.put("chat_time", convoTime);
        chatInnerMap.put("chat_date", convoDate);
        chatInnerMap.put("chat_isread", false);
        chatInnerMap.put("chat_message", text);
        chatInnerMap.put("chat_reciver", to.user_id);
        chatInnerMap.put("chat_sender", from.user_id);
        chatInnerMap.put("chat_type", 0);

        return chatInnerMap;
    }

    /**
     * Builds a chat document map with the first message stored under the key convoID; chats_user
     * is to for type 0 and from for any other type.
     */
    private static Map<String, Object> getNewChat(String text, String convoID, long convoTime, int conversiontype, bingo_User to, bingo_User from) {
        Map<String, Object> createChat = new HashMap<>();

        createChat.put("chats_createDate", convoTime);
        createChat.put("chats_updatdeDate", convoTime);
        createChat.put("isTyping", false);
        createChat.put("chats_type", bingo_SharedHelper.getFriendType());
        createChat.put(convoID, getChatDictionary(text, convoID, convoTime, conversiontype, to, from));

        if (conversiontype == 0) {
            createChat.put("chats_user", to);
        } else {
            createChat.put("chats_user", from);
        }

        return createChat;
    }

    /**
     * Loads a user's photo into imgPhoto with Glide. defaultImage is used when photos are
     * disabled, the picture is hidden, or the URL is null or empty. scaleType 0 loads the image as
     * it is, 1 center-crops it, and 2 fits it inside with corners of cornerRadius × truncated
     * density pixels; other values load nothing. Exceptions are swallowed.
     */
    public static void setUserPhoto(Context context, bingo_User bingo_user, ImageView imgPhoto, int cornerRadius, int scaleType, int defaultImage, boolean isPhotoEnabled) {

        try {
            if (isPhotoEnabled) {
                float density = context.getResources().getDisplayMetrics().density;
                int dpi = (int) (density);
                if (bingo_user.user_isHidePic) {
                    Glide.with(context).load(ContextCompat.getDrawable(context, defaultImage)).into(imgPhoto);
                } else if (bingo_user.user_photoURL == null) {
                    Glide.with(context).load(ContextCompat.getDrawable(context, defaultImage)).into(imgPhoto);
                } else if (bingo_user.user_photoURL.isEmpty()) {
                    Glide.with(context).load(ContextCompat.getDrawable(context, defaultImage)).into(imgPhoto);
                } else if (scaleType == 0) {
                    Glide.with(context).load(bingo_user.user_photoURL).into(imgPhoto);
                } else if (scaleType == 1) {
                    Glide.with(context)
                            .load(bingo_user.user_photoURL)
                            .transform(new CenterCrop()).into(imgPhoto);
                } else if (scaleType == 2) {
                    Glide.with(context)
                            .load(bingo_user.user_photoURL)
                            .transform(new CenterInside(), new RoundedCorners(cornerRadius * dpi))
                            .into(imgPhoto);
                }
            } else {
                Glide.with(context).load(ContextCompat.getDrawable(context, defaultImage)).into(imgPhoto);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Gives four buttons a half_black background and white text.
     */
    private static void setGrayBetButtons(Button btnA, Button btnB, Button btnC, Button btnD, Context mContext) {
        btnA.setBackground(ContextCompat.getDrawable(mContext, R.color.half_black));
        btnB.setBackground(ContextCompat.getDrawable(mContext, R.color.half_black));
        btnC.setBackground(ContextCompat.getDrawable(mContext, R.color.half_black));
        btnD.setBackground(ContextCompat.getDrawable(mContext, R.color.half_black));
        btnA.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnB.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnC.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        btnD.setTextColor(ContextCompat.getColor(mContext, R.color.white));
    }

    /**
     * JSONObject.quote escapes the text and wraps it in quotes; removing the outer pair leaves
     * text that can sit between quotes in hand-built JSON, so a"b becomes a\"b.
     */
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Sends the push request on a new thread, because Android does not allow network calls on the
     * main thread. The body carries a data block with title, message, user id and type, and a
     * notification block whose body is "title : message". The listener is called on that
     * background thread: true after the response is read, false after any exception.
     */
    public static void sendNotification(String serverKey, String senderName, bingo_User bingouser, String message, String token, NotificationListener notificationListener, int notif_type) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The system property "bingo.push_url" may point the push elsewhere (a receiver on this machine).
                    String pushUrl = System.getProperty("bingo.push_url", "https://fcm.googleapis.com/fcm/send");
                    URL url = new URL(pushUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Headers and method are set before connect, and the body is written
                    // afterwards through getOutputStream.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "key=" + serverKey);
                    conn.setRequestMethod("POST");
                    conn.connect();

                    System.out.println("Connected!");
                    OutputStream os;
                    String titleVal = jsonEscape(senderName);
                    String messageVal = jsonEscape(message);
                    String typeVal = notif_type + "";
                    String userID = bingouser.user_id;

                    // The JSON is built by hand: title and message pass through jsonEscape, and
                    // the type is sent as a decimal string.
                    String postData =
                            "{" +
                                    "\"registration_ids\": [" + "\"" + token + "\"" + "], " +

                                    "\"data\":{" +
                                    "\"" + "titleVal" + "\"" + ":" + "\"" + titleVal + "\"" + ", " +
                                    "\"" + "messageVal" + "\"" + ":" + "\"" + messageVal + "\"" + "," +
                                    "\"" + "userID" + "\"" + ": " + "\"" + userID + "\"" + "," +
                                    "\"" + "type" + "\"" + ":" + "\"" + typeVal + "\"" +
                                    "}," +

                                    "\"notification\": {" +
                                    "\"" + "body" + "\"" + ":" + "\"" + titleVal + " : " + messageVal + "\"" + ", " +
                                    "\"" + "alert" + "\"" + ":" + "\"" + "" + "\"" +
                                    "}" +
                                    "}";


                    os = conn.getOutputStream();

                    // Sent as UTF-8 bytes, matching the application/json content type.
                    byte[] input = postData.getBytes("UTF-8");
                    os.write(input);
                    os.close();

                    // getInputStream throws for HTTP error statuses, which ends in the outer catch
                    // and reports false.
                    InputStream inputStream = conn.getInputStream();

                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(inputStream))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                        }
                    } catch (Exception ex) {
                        Log.e("", ex.toString());
                    }

                    // In this method both listener calls pass empty strings for messageId and
                    // errorString.
                    notificationListener.onComplete(true, "", "");
                    System.out.println("Http POST request sent!");

                } catch (Exception ex) {
                    Log.e("", ex.toString());
                    notificationListener.onComplete(false, "", "");
                }

            }
        }).start();
    }

    /**
     * Settles a side bet on the first ball in game_numbers_out. bet_valueType 10 wins when the
     * ball is at most bet_value, 20 when it is above, 30 when it is odd and 40 when it is even;
     * any other type counts as not happened. The pot is every accept and opposite entry times
     * bet_amount, split evenly over the winning side with integer division.
     */
    public static bingo_ReturnObject calculateBet(bingo_Bet bet, bingo_Game game) {
        bingo_ReturnObject returnObject = new bingo_ReturnObject();

        List<String> game_numbers = new ArrayList<>(Arrays.asList(game.game_numbers_out.split(",")));
        List<String> bet_accept = new ArrayList<>(Arrays.asList(bet.bet_accept.split(",")));
        List<String> bet_opposite = new ArrayList<>(Arrays.asList(bet.bet_opposite.split(",")));

        // Splitting an empty string gives one empty entry, so each side counts at least 1 and the
        // divisions below never divide by zero; 3 accepts and 1 opposite at 100 each make a pot of
        // 400.
        int totalChip = (bet_accept.size() + bet_opposite.size()) * bet.bet_amount;

        boolean isHappen = false;

        // Only the first entry of game_numbers_out is read, and it must parse as an int.
        int ballNumber = Integer.parseInt(game_numbers.get(0));

        if (bet.bet_valueType == 10) {//lower
            if (ballNumber <= bet.bet_value) isHappen = true;
        } else if (bet.bet_valueType == 20) {//higher
            if (ballNumber > bet.bet_value) isHappen = true;
        } else if (bet.bet_valueType == 30) {//oddy
            if (ballNumber % 2 == 1) isHappen = true;
        } else if (bet.bet_valueType == 40) {//even
            if (ballNumber % 2 == 0) isHappen = true;
        }

        int amount = 0;

        // Continuing the example, a bet that happened pays 400 / 3 = 133 to each accept; one that
        // did not pays 400 / 1 = 400.
        if (isHappen) {
            amount = totalChip / bet_accept.size();
        } else {
            amount = totalChip / bet_opposite.size();
        }

        returnObject.amount = amount;
        returnObject.isHappen = isHappen;

        return returnObject;
    }


    /**
     * Returns false when the name contains any of the listed characters and true otherwise,
     * including for an empty name.
     */
    public static boolean checkSelectedCharacter(String name) {
        if (name.contains("é")) {
            return false;
        } else if (name.contains("\"")) {
            return false;
        } else if (name.contains("^")) {
            return false;
        } else if (name.contains("@")) {
            return false;
        } else if (name.contains("€")) {
            return false;
        } else if (name.contains("$")) {
            return false;
        } else if (name.contains("½")) {
            return false;
        } else if (name.contains("{")) {
            return false;
        } else if (name.contains("}")) {
            return false;
        } else if (name.contains("\\")) {
            return false;
        } else if (name.contains("~")) {
            return false;
        } else if (name.contains("|")) {
            return false;
        } else if (name.contains("£")) {
            return false;
        } else if (name.contains("≤")) {
            return false;
        } else if (name.contains("≥")) {
            return false;
        } else if (name.contains("{")) {
            return false;
        } else if (name.contains("}")) {
            return false;
        } else if (name.contains("/")) {
            return false;
        } else if (name.contains("[")) {
            return false;
        } else if (name.contains("]")) {
            return false;
        }
        return true;
    }

    /**
     * Rejects reserved names. After removing spaces, underscores, hyphens and slashes, it returns
     * false when the text contains the reserved word in any letter case, including the spelling
     * with a dotted capital İ, or contains "admin" in lowercase. For example, "Bingo_Fox 7"
     * becomes "BingoFox7" and returns false.
     */
    public static boolean checkBingoFox(String name) {
        name = name.replace(" ", "");
        name = name.replace("_", "");
        name = name.replace("-", "");
        name = name.replace("/", "");
        if (name.contains("BINGOFOX")) {
            return false;
        } else if (name.contains("BİNGOFOX")) {
            return false;
        } else if (name.toUpperCase().contains("BINGOFOX")) {
            return false;
        } else if (name.toUpperCase().contains("BİNGOFOX")) {
            return false;
        } else if (name.toLowerCase().contains("bingofox")) {
            return false;
        } else if (name.contains("bingofox")) {
            return false;
        } else if (name.contains("admin")) {
            return false;
        }
        return true;
    }

    /**
     * Plays one of thirteen sounds chosen by type (any unknown type plays bubble) at the volume
     * from settings, and only when sound is on; errors from creating or starting the player are
     * swallowed.
     */
    public static void clickSound(Context context, int type) {
        if (context == null) return;
        int soundID = R.raw.bubble;
        if (type == 1) {
            soundID = R.raw.error;
        } else if (type == 2) {
            soundID = R.raw.pikpok;
        } else if (type == 3) {
            soundID = R.raw.success;
        } else if (type == 4) {
            soundID = R.raw.tiktik;
        } else if (type == 5) {
            soundID = R.raw.tiktok;
        } else if (type == 6) {
            soundID = R.raw.tirt;
        } else if (type == 7) {
            soundID = R.raw.wahwah;
        } else if (type == 8) {
            soundID = R.raw.win;
        } else if (type == 9) {
            soundID = R.raw.slot_play;
        } else if (type == 10) {
            soundID = R.raw.slot_plus;
        } else if (type == 11) {
            soundID = R.raw.tada;
        } else if (type == 12) {
            soundID = R.raw.breaking;
        }
        try {
            MediaPlayer mp = MediaPlayer.create(context, soundID);
            int volume = bingo_SharedHelper.getMusicVolume();
            // Logarithmic curve over the 0 to 100 setting, 1 - ln(101 - v) / ln(101): 100 gives
            // 1.0, 50 gives about 0.15 and 0 gives 0.
            final float finalVolume = (float) (1 - Math.log(100 - volume + 1) / Math.log(101));
            mp.setVolume(finalVolume, finalVolume);
            if (bingo_SharedHelper.isSoundOn() == 1) {
                mp.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true when an active network is connected and available; otherwise it shows a toast
     * and returns false.
     */
    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager
                .getActiveNetworkInfo();

        if (activeNetInfo != null) {
            if (activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {

            } else {
                Toast toast = Toast.makeText(context, "No Internet connection!", Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
        } else {
            Toast toast = Toast.makeText(context, "No Internet connection!", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        return true;
    }

    /**
     * Converts a boxed number to long by trying casts in order: Long, Double (truncated, so 3.9
     * gives 3), Integer and Float; anything else, including null, gives 0.
     */
    public static long convertToLong(Object obj) {
        try {
            return (long) obj;
        } catch (Exception e) {

        }
        try {
            return (long) (double) obj;
        } catch (Exception e) {

        }
        try {
            return (long) (int) obj;
        } catch (Exception e) {

        }
        try {
            return (long) (float) obj;
        } catch (Exception e) {

        }
        return 0;

    }

    /**
     * Converts a boxed number to int by trying Integer, Long (narrowed, so high bits are dropped),
     * Double and Float in order; anything else, including null, gives 0.
     */
    public static int convertToInt(Object obj) {
        try {
            return (int) obj;
        } catch (Exception e) {

        }
        try {
            return (int) (long) obj;
        } catch (Exception e) {

        }
        try {
            return (int) (double) obj;
        } catch (Exception e) {

        }
        try {
            return (int) (float) obj;
        } catch (Exception e) {

        }
        return 0;

    }

    /**
     * Picks a ball image by the last digit of the number, so "37" gives ball 7; a last digit of 0
     * and an empty string both give ball 10, and non-numeric text throws NumberFormatException.
     */
    public static int getBallByValue(String value) {
        int ballImage = R.drawable.new_ball_10;
        if (!value.isEmpty()) {
            int lastDigit = Integer.parseInt(value) % 10;
            if (lastDigit == 0) {
                ballImage = R.drawable.new_ball_10;
            } else if (lastDigit == 1) {
                ballImage = R.drawable.new_ball_1;
            } else if (lastDigit == 2) {
                ballImage = R.drawable.new_ball_2;
            } else if (lastDigit == 3) {
                ballImage = R.drawable.new_ball_3;
            } else if (lastDigit == 4) {
                ballImage = R.drawable.new_ball_4;
            } else if (lastDigit == 5) {
                ballImage = R.drawable.new_ball_5;
            } else if (lastDigit == 6) {
                ballImage = R.drawable.new_ball_6;
            } else if (lastDigit == 7) {
                ballImage = R.drawable.new_ball_7;
            } else if (lastDigit == 8) {
                ballImage = R.drawable.new_ball_8;
            } else if (lastDigit == 9) {
                ballImage = R.drawable.new_ball_9;
            }
        }
        return ballImage;
    }

}
