/*
 * Shows support messages in a list, one row each, with the message type, its text, an icon for
 * whether it has been answered and the local send time. getView inflates adapter_contacts on every
 * call and puts its child views into instance fields, which the next call overwrites. The time
 * goes through bingo_Utils: timestamp to date string, UTC to local, parsed back to a Date, then
 * formatted.
 */
package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Contact;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;
import java.util.Date;

public class bingo_ContactListAdapter extends ArrayAdapter<bingo_Contact> {

    TextView lbl_type;
    ImageView img_status;
    TextView lbl_date;
    TextView lbl_message;

    private final Context context;
    private final ArrayList<bingo_Contact> arr_contacts;

    public bingo_ContactListAdapter(Context context, ArrayList<bingo_Contact> itemsArrayList) {
        super(context, R.layout.adapter_contacts, itemsArrayList);

        this.context = context;

        this.arr_contacts = itemsArrayList;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        bingo_Contact contact = arr_contacts.get(position);
        View view = inflater.inflate(R.layout.adapter_contacts, parent, false);

        lbl_type = view.findViewById(R.id.lbl_type);
        img_status = view.findViewById(R.id.img_status);
        lbl_date = view.findViewById(R.id.lbl_date);
        lbl_message = view.findViewById(R.id.lbl_message);

        // Type 1 shows the contact label, 2 the advice label and 3 the complaint label. Any other
        // value leaves the text as the layout inflated it.
        if (contact.contact_type == 1) {
            lbl_type.setText(context.getString(R.string.contact));
        }   else if (contact.contact_type == 2) {
            lbl_type.setText(context.getString(R.string.advice));
        }   else  if (contact.contact_type == 3) {
            lbl_type.setText(context.getString(R.string.complaint_title));
        }

        lbl_message.setText(contact.contact_message);
        // An empty contact_answer means no reply yet and shows the clock image. Any non-empty
        // answer shows the check image.
        if (contact.contact_answer.isEmpty()){
            img_status.setImageResource(R.drawable.new_clock_image);
        }   else{
            img_status.setImageResource(R.drawable.new_check_player_game);
        }
        // UTC zaman damgasını yerel saate çevirin
        String dateTimeUtc = bingo_Utils.utcToLocal(bingo_Utils.getDateFromTimeStamp(contact.contact_time));
        // The local time string from utcToLocal is parsed back into a Date so getStringByDate can
        // reformat it.
        Date _dateLocal = bingo_Utils.stringToDate(dateTimeUtc);

        // The pattern gives day, a space, month/year, then 24-hour hours:minutes.
        String sentDate = bingo_Utils.getStringByDate("dd MM/yyyy HH:mm", _dateLocal);

        lbl_date.setText(sentDate);

        return view;
    }
}
