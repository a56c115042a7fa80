/*
 * A vertical header widget that inflates its own layout and, once a fragment manager is assigned,
 * fills its view pager with the add-to-group pages and adds two tabs above them. Assigning
 * supportFragmentManager is what triggers that setup, so the pager stays empty until the host sets
 * it, and assigning null skips setup. The tab layout and pager are linked both ways: swiping a
 * page selects the matching tab, and tapping a tab moves the pager.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.tabs.TabLayout

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.BicultFragmentStatePagerAdapter
import de.cydenor.bicult.extensions.inflate

import kotlinx.android.synthetic.main.widget_addtogroup.view.*

class AddToGroupWidget : LinearLayout {
    //region Properties

    var supportFragmentManager: FragmentManager? = null
        set(value) {
            field = value
            // Setup needs a fragment manager for the pager adapter, so it runs on assignment
            // rather than in the constructor.
            setupTabsAndViewPager()
        }

    //endregion

    //region Initialization

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // The shorter constructors delegate here with style 0, and the four-argument constructor
    // repeats the same inflate, orientation and background steps.
    constructor(context: Context, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        this.inflate(R.layout.widget_addtogroup)
        this.orientation = LinearLayout.VERTICAL
        this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.listItemHeaderElement_backgroundColor))
    }

    constructor(context: Context, attrs: AttributeSet?, style: Int, styleRes: Int) : super(context, attrs, style, styleRes) {
        this.inflate(R.layout.widget_addtogroup)
        this.orientation = LinearLayout.VERTICAL
        this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.listItemHeaderElement_backgroundColor))
    }

    //endregion

    //region Methods

    private fun setupTabsAndViewPager() {
        supportFragmentManager?.let { fragmentManager ->
            // viewpager for creating groups manually or using the itemlist
            this.addToGroupWidget_viewPager.adapter = BicultFragmentStatePagerAdapter(BicultFragmentStatePagerAdapter.AdapterType.ADD_TO_GROUP, fragmentManager)
            // Keeps the pager out of any parent's nested scrolling.
            ViewCompat.setNestedScrollingEnabled(this.addToGroupWidget_viewPager, false)

            // tabs in the widget header to switch the actual displayed tab in the viewpager
            val tabLayout = this.addToGroupWidget_tabLayout
            // Tab order must match the adapter's page order, because a tab's position is used
            // directly as the pager index.
            tabLayout.addTab(tabLayout.newTab().setText(tabLayout.context.getString(R.string.create_group_via_switch)).setContentDescription("create_group_via_switch"))
            tabLayout.addTab(tabLayout.newTab().setText(tabLayout.context.getString(R.string.create_group_via_list)).setContentDescription("create_group_via_list"))
            // GRAVITY_FILL spreads the two tabs across the full width of the layout.
            tabLayout.tabGravity = TabLayout.GRAVITY_FILL

            // listener to switch the pages changes the tab and otherwise
            this.addToGroupWidget_viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(this.addToGroupWidget_tabLayout))
            this.addToGroupWidget_tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Tab position maps one-to-one to the pager item; for example, tapping the
                    // second tab (position 1) shows page 1.
                    addToGroupWidget_viewPager.currentItem = tab.position
                }
            })
        }
    }

    //endregion
}
