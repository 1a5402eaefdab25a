package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.yyc_doctor.R;

/**
 * Third tab: one entry per case zone, each opening CasesListActivity with its "type"
 * (1 疑难病例专区, 2 新技术专区, 3 病例分享专区).
 */
public class FragmentCommunity extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.community, container, false);
        view.findViewById(R.id.community_hard).setOnClickListener(this);
        view.findViewById(R.id.community_new).setOnClickListener(this);
        view.findViewById(R.id.community_share).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int type;
        switch (v.getId()) {
            case R.id.community_hard:
                type = 1;
                break;
            case R.id.community_new:
                type = 2;
                break;
            case R.id.community_share:
                type = 3;
                break;
            default:
                return;
        }
        Intent intent = new Intent(getActivity(), CasesListActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
