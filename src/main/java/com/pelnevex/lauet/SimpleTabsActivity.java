package com.pelnevex.lauet;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import fragments.OneFragment;

/**
 * Chat con los operadores, abierto desde img_chat_op del mapa del taxista: una pestaña
 * "Operadores" con la lista de OneFragment.
 */
public class SimpleTabsActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private OneFragment oneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // La pestaña se crea de nuevo con su contexto, asi que no se restaura la guardada.
        super.onCreate(null);
        setContentView(R.layout.activity_simple_tabs);

        // OneFragment abre ActivityChatOperador con este contexto.
        oneFragment = new OneFragment();
        oneFragment.setContext(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return oneFragment;
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getString(R.string.tab_operadores);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
}
