/*
 * Hosts three pager tabs for read, current and saved trouble codes, plus a clear button. The page
 * listener records the selected tab in the presenter. A click on the clear button goes through the
 * presenter back to showClearDialog. Confirming the dialog sends service 4 and then re-selects the
 * service of the tab in view.
 */
package com.auto.serviceman.ui.faultcodes;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.auto.serviceman.R;
import com.auto.serviceman.connection.ObdConnector;
import com.auto.serviceman.ui.base.BaseFragment;
import com.auto.serviceman.ui.main.MainActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class FaultCodesFragment extends BaseFragment implements FaultCodesView {

	@BindView(R.id.viewpagertab)SmartTabLayout viewpagertab;
	@BindView(R.id.ll_viewpagertab)LinearLayout llViewpagertab;
	@BindView(R.id.viewpager)ViewPager viewpager;
	FragmentPagerItemAdapter pagerAdapter;
	protected FaultCodesPresenter<FaultCodesView> presenter;

	public FaultCodesFragment() {}


	/**
	 * Assumes the host activity is MainActivity; any other host fails the cast.
	 */
	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fault_codes, container, false);
		presenter = new FaultCodesPresenter<>();
		setUnbinder(ButterKnife.bind(this, view));
		presenter.attachView(this);
		// Tab order fixes pageIndex: 0 read, 1 current, 2 saved, which showClearDialog maps to
		// services 3, 7 and 10.
		pagerAdapter = new FragmentPagerItemAdapter(getChildFragmentManager(),
				FragmentPagerItems.with(getContext())
				.add(R.string.read, ReadCodesFragment.class)
				.add(R.string.current, CurrentCodesFragment.class)
				.add(R.string.saved, SavedCodesFragment.class)
				.create());
		viewpager.setAdapter(pagerAdapter);
		viewpagertab.setViewPager(viewpager);
		viewpagertab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				presenter.setPageIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The page listener reports only later changes, so the first tab's index is stored
		// explicitly.
		presenter.setPageIndex(0);
		return view;
	}


	@Override
	public void onDestroyView() {
		// Detaching before the view is torn down stops the presenter from calling showClearDialog
		// on it.
		presenter.detachView();
		super.onDestroyView();
	}

	@OnClick(R.id.btn_fault_codes_clear)
	public void onFaultCodesClearClicked() {
		presenter.clearCodes();
	}

	@Override
	public void showClearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(R.drawable.ic_info_black_24dp);
		builder.setTitle(R.string.clear_codes);
		builder.setMessage(R.string.clear_codes_info);
		builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
			// Service 4 goes straight to the connector, so MainActivity's stored service and
			// current adapter stay unchanged. The switch then re-selects the visible tab's
			// service. Example: on the saved tab pageIndex is 2, so service 10 follows.
			ObdConnector.service.setService(4);
			switch (presenter.pageIndex) {

				case 0:
					getMainActivity().setObdService(3);
					break;
				case 1:
					getMainActivity().setObdService(7);
					break;
				case 2:
					getMainActivity().setObdService(10);
					break;
				default:
					break;
			}
		});
		// With a null listener the button only dismisses the dialog.
		builder.setNegativeButton(android.R.string.no, null);
		builder.create().show();
	}
}
