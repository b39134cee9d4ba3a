/*
 * Shows a titled list of help entries as a panel over the saloon screen. The list and title travel
 * in the fragment arguments so they survive recreation. Tapping a row opens that entry in a help
 * dialog, and the close button asks the host activity to clear its fragment frame.
 */
package com.soltaro.bingoplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltaro.bingoplus.R;
import com.soltaro.bingoplus.adapters.bingo_BasicAdapter;
import com.soltaro.bingoplus.main.bingo_SaloonActivity;
import com.soltaro.bingoplus.objects.bingo_Help;
import com.soltaro.bingoplus.utils.bingo_Utils;

import java.util.ArrayList;

public class bingo_HelpFragment extends Fragment implements View.OnClickListener{
    private bingo_SaloonActivity bingoSaloonActivity;
    private Button btn_close;
    private ListView list_help;
    private FrameLayout frame_back;
    private TextView lbl_title;

    ArrayList<bingo_Help> arrList_help;
    String title;

    public bingo_HelpFragment() {
    }

    /**
     * Besides filling the fields, packs the list and title into the arguments bundle; onCreate
     * reads them back from there, so a fragment rebuilt through the empty constructor gets the
     * same data.
     */
    public bingo_HelpFragment(ArrayList<bingo_Help> arrList_help,String title) {
        this.arrList_help = arrList_help;
        this.title = title;
        Bundle args = new Bundle();
        args.putSerializable("helps", arrList_help);
        args.putString("title", title);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // two-argument constructor must have run for this fragment or for the saved state it was
        // restored from.
        arrList_help = (ArrayList<bingo_Help>) requireArguments().getSerializable("helps");
        title = requireArguments().getString("title");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onClick relies on this field, so the host must be a bingo_SaloonActivity or this cast
        // throws ClassCastException.
        bingoSaloonActivity = (bingo_SaloonActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_bingo_help,container,false);
        btn_close = view.findViewById(R.id.btn_close);
        lbl_title = view.findViewById(R.id.lbl_title);
        lbl_title.setText(title);
        btn_close.setOnClickListener(this);
        list_help = view.findViewById(R.id.list_help);

        frame_back = view.findViewById(R.id.frame_back);
        // frame_back matches no branch in onClick, so tapping it does nothing here; having a
        // listener still makes it clickable, so taps on it don't reach the views beneath.
        frame_back.setOnClickListener(this);

        bingo_BasicAdapter basicAdapter = new bingo_BasicAdapter(getActivity(),arrList_help);
        list_help.setAdapter(basicAdapter);
        list_help.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position is used directly as the index into arrList_help, the same list
                // handed to the adapter.
                bingo_Help bingoHelp = arrList_help.get(i);
                bingo_Utils.dialog_Help(getActivity(),bingoHelp);
            }
        });
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_close){
            bingoSaloonActivity.clearFragmentFrame();
        }
    }
}
