/*
 * Supplies the inherited search screen with every stored call record, loaded through the
 * CallRecordTb listAll query with no filter applied.
 */
package com.misaza.callrecord.fragments.main;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.misaza.callrecord.models.CallRecordTb;

import java.util.List;

public class AllCallSearchActivity extends BaseCallSearchActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public List<CallRecordTb> getList() {
		return CallRecordTb.listAll(CallRecordTb.class);
	}
}
