/*
 * Hosts a chat screen: it inflates the conversation layout, finds the ConversationFragment
 * declared in it and hands that fragment the Uri from the launching intent, leaving the title
 * empty.
 */
package com.torbevo.bl.ui;

import com.torbevo.bl.R;
import com.torbevo.bl.base.BaseBackActivity;

import io.rong.imkit.fragment.ConversationFragment;

public class ConversationActivity extends BaseBackActivity {

    @Override
    protected Integer initLayout() {
        return R.layout.conversation;
    }

    @Override
    protected void init() {
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);


        fragment.setUri(getIntent().getData());
    }

    @Override
    protected String initTitle() {
        return "";
    }

    @Override
    protected void initView() {

    }
}
