package com.soltaro.bingoplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.objects.bingo_Help;

import java.util.ArrayList;

/**
 * ArrayAdapter over help entries. Each row shows only the entry's faq_question as its title.
 */
public class bingo_BasicAdapter extends ArrayAdapter<bingo_Help> {

    private final Context context;
    private final ArrayList<bingo_Help> listArrayList;

    public bingo_BasicAdapter(Context context, ArrayList<bingo_Help> itemsArrayList) {
        super(context, R.layout.help_list_item, itemsArrayList);

        // 1. Yapılandırıcı (Constructor)için ihtiyaç duyulan bağlamı,
        this.context = context;

        // 2. ve öğeleri almak olan dizi listesini başlatın
        this.listArrayList = itemsArrayList;
    }


    /**
     * A new row is inflated on every call and convertView is ignored, so no row view is reused.
     * The position must be a valid index into listArrayList.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Bir Layout Inflater'a ihtiyaç duyulur
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. düzeni şişirin
        View view = inflater.inflate(R.layout.help_list_item, parent, false);

        // 3. bileşenlerle öğe düzenini eşleştirin
        TextView titleTextView = (TextView)view.findViewById(R.id.lbl_title);

        // 4. Öğe bileşenlerine içerik koyun
        String title = listArrayList.get(position).faq_question;
        titleTextView.setText(title);

        // 5. görünümü döndürün
        return view;
    }
}
