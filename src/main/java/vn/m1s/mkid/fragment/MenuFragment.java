/*
 * Shows a side menu with three expandable sections (language, profile, category) and a header with
 * the user's avatar and full name. onCreateView looks up the views and, if the host
 * BaseFragmentActivity already holds userInfo, loads the avatar through AQuery and sets the name.
 * refreshView repeats that header fill later for a given UserInfo. The three onCollapse methods
 * work as an accordion: opening one section hides the other two and resets their arrows. The host
 * must implement OnMenuFragmentInteractionListener, which onAttach checks, and must be a
 * BaseFragmentActivity, which onCreateView casts to.
 */
package vn.m1s.mkid.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.model.UserInfo;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MenuFragment.OnMenuFragmentInteractionListener} interface.
 */
public class MenuFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnMenuFragmentInteractionListener mListener;
    private View layoutSubLanguage;
    private View layoutSubCategory;
    private View layoutSubProfile;
    private CircleImageView imgAvatar;
    private TextView txtFullName;
    private AQuery aQuery;
    private BaseFragmentActivity baseFragmentActivity;
    private ImageView arrowMenu;
    private ImageView arrowLanguage;
    private ImageView arrowAccount;
    private String mParam1;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        // Values go through setArguments, not fields, because the framework keeps the arguments
        // Bundle when it recreates the fragment through the empty constructor.
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework uses when it recreates the fragment.
     */
    public MenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor instead of
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        // aQuery is first set here, so refreshView called before onCreateView would dereference
        // null.
        aQuery = new AQuery(getActivity());
        // Throws ClassCastException if the hosting activity is not a BaseFragmentActivity.
        baseFragmentActivity = (BaseFragmentActivity) getActivity();
        layoutSubLanguage = view.findViewById(R.id.layoutSubLanguage);
        layoutSubProfile = view.findViewById(R.id.layoutSubProfile);
        layoutSubCategory = view.findViewById(R.id.layoutSubCategory);
        imgAvatar = (CircleImageView) view.findViewById(R.id.imgAvatar);
        txtFullName = (TextView) view.findViewById(R.id.txtFullName);

        // With no user loaded yet, the header keeps the layout's defaults until refreshView fills
        // it.
        if (baseFragmentActivity.userInfo != null) {
            BitmapAjaxCallback cb = new BitmapAjaxCallback();
            // rotate(true) lets AQuery turn the bitmap to match the orientation stored in the
            // image file.
            cb.url(baseFragmentActivity.userInfo.getAvatar()).rotate(true);
            aQuery.id(imgAvatar).image(cb);
            txtFullName.setText(baseFragmentActivity.userInfo.getFullName());
        }


        // The collapse handlers below use these arrows, so they must be looked up before any
        // section is toggled.
        arrowMenu = (ImageView) view.findViewById(R.id.arrowMenu);
        arrowLanguage = (ImageView) view.findViewById(R.id.arrowLanguage);
        arrowAccount = (ImageView) view.findViewById(R.id.arrowAccount);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMenuFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the failure points at the host that lacks the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it has left.
        mListener = null;
    }

    /**
     * The View argument is unused; the signature suits a click handler. isShown is also false when
     * an ancestor is hidden, so in that case the tap opens the section rather than closing it.
     */
    public void onCollapseLanguageMenu(View v) {
        if (layoutSubLanguage.isShown()) {
            layoutSubLanguage.setVisibility(View.GONE);
            arrowLanguage.setImageResource(R.drawable.arrow_right);
        } else {
            // Opening language hides profile and category and points their arrows right, while its
            // own arrow points down.
            layoutSubLanguage.setVisibility(View.VISIBLE);
            layoutSubProfile.setVisibility(View.GONE);
            layoutSubCategory.setVisibility(View.GONE);
            arrowMenu.setImageResource(R.drawable.arrow_right);
            arrowAccount.setImageResource(R.drawable.arrow_right);
            arrowLanguage.setImageResource(R.drawable.arrow_down);
        }
    }


    public void onCollapseProfileMenu(View v) {
        if (layoutSubProfile.isShown()) {
            layoutSubProfile.setVisibility(View.GONE);
            arrowAccount.setImageResource(R.drawable.arrow_right);
        } else {
            layoutSubProfile.setVisibility(View.VISIBLE);
            layoutSubLanguage.setVisibility(View.GONE);
            layoutSubCategory.setVisibility(View.GONE);
            arrowMenu.setImageResource(R.drawable.arrow_right);
            arrowAccount.setImageResource(R.drawable.arrow_down);
            arrowLanguage.setImageResource(R.drawable.arrow_right);
        }
    }

    /**
     * The category section is paired with arrowMenu, not a category-named arrow.
     */
    public void onCollapseCategoryMenu(View v) {
        if (layoutSubCategory.isShown()) {
            layoutSubCategory.setVisibility(View.GONE);
            arrowMenu.setImageResource(R.drawable.arrow_right);
        } else {
            layoutSubCategory.setVisibility(View.VISIBLE);
            layoutSubLanguage.setVisibility(View.GONE);
            layoutSubProfile.setVisibility(View.GONE);
            arrowMenu.setImageResource(R.drawable.arrow_down);
            arrowAccount.setImageResource(R.drawable.arrow_right);
            arrowLanguage.setImageResource(R.drawable.arrow_right);

        }

    }

    /**
     * Unlike onCreateView, there is no null check here: a null userInfo throws, and aQuery must
     * already exist.
     */
    public void refreshView(UserInfo userInfo) {
        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(userInfo.getAvatar()).rotate(true);
        aQuery.id(imgAvatar).image(cb);
        txtFullName.setText(userInfo.getFullName());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnMenuFragmentInteractionListener {
    }

}
