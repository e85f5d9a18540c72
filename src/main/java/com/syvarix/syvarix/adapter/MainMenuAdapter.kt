/*
 * Builds the main side menu as a RecyclerView adapter over a fixed list of MenuItem2 entries,
 * chosen once in init, and draws each entry as either a separator row or an icon-and-title row.
 * Each item's type code is also its view type, so onCreateViewHolder picks the layout and
 * MenuViewHolder.bind picks the icon, title and badge from that same code. Callers change state
 * through selectItem, updateBadge and setItemBadgeVisible, which change the shared items in place
 * and then redraw the whole list. A tap on a row is passed to the presenter along with that row's
 * type.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainPresenter

/**
 * The presenter receives every row tap through navigateToMenuItem, keyed by the row's type code.
 */
class MainMenuAdapter(val presenter: MainPresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Holds the state of one row. type is one of the companion codes, selected drives the highlight,
   * and badgeVisible and sCount drive the badge only on rows whose bind branch reads them.
   */
  class MenuItem2(val type: Int, var selected: Boolean = false, var badgeVisible: Boolean = false, var sCount: String = "")
  
  /**
   * Set to true whenever the problem row is bound with its badge visible. Nothing in this adapter
   * sets it back to false, so it records that the badge was drawn at least once.
   */
  var promoShown = false
  
  /**
   * List order is display order. Rows are added only in init and never removed, so the item count
   * is fixed for the adapter's lifetime.
   */
  private var items: MutableList<MenuItem2> = ArrayList()

  inner class SeparatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
  inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Sets the selection marker and background first for every type, then runs the branch for the
    // row's type. getItemViewType returns the item type, so a recycled holder is only rebound to a
    // row of the same type. Badge views set by one branch are therefore not left over on a row of
    // another type.
    fun bind(item: MenuItem2) {
      itemView.findViewById<ImageView>(R.id.img_item_select).visibility = if(item.selected) View.VISIBLE else View.INVISIBLE
      itemView.setBackgroundResource(if(item.selected) R.color.selected_item else android.R.color.transparent)
      // The listener captures the item being bound, and rebinding replaces it, so a tap always
      // reports the type currently shown.
      itemView.setOnClickListener {
        presenter.navigateToMenuItem(item.type)
      }

      when (item.type) {
        journalType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_journal_24dp)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_journal)

        }
        pushCallType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_call_push)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_push_call)
          // The count text shows sCount only while the badge is visible; otherwise it is reset to
          // "0".
          itemView.findViewById<TextView>(R.id.item_alarm_text).visibility = if (item.badgeVisible) View.VISIBLE else View.GONE
          itemView.findViewById<TextView>(R.id.item_alarm_text).setText(if (item.badgeVisible) item.sCount else "0")
        }
        patternsType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_patterns)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_patterns_short)
          itemView.findViewById<ImageView>(R.id.img_item_alarm).visibility = if (item.badgeVisible) View.VISIBLE  else View.GONE

          itemView.findViewById<ImageView>(R.id.img_item_alarm).setImageResource(R.drawable.ic_menu_alarm)
        }
        profileType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_profile)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_profile)

        }
        historyType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_history2_left)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_history)

        }
        settingsType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_settings)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_settings)

        }
        aboutType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_about)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_about_app)

        }
        shareType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_share)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_share_promo_app_short)

        }
        billingType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_billing)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_billing)
          // The billing and problem rows share the alarm image view with different icons, so each
          // sets both the image and the visibility on every bind.
          itemView.findViewById<ImageView>(R.id.img_item_alarm).setImageResource(R.drawable.ic_question)
          itemView.findViewById<ImageView>(R.id.img_item_alarm).visibility = if (item.badgeVisible) View.VISIBLE  else View.GONE
        }

        problemType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_problem)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_problem)
          itemView.findViewById<ImageView>(R.id.img_item_alarm).setImageResource(R.drawable.ic_plus_one)
          itemView.findViewById<ImageView>(R.id.img_item_alarm).visibility = if (item.badgeVisible) View.VISIBLE  else View.GONE

          // Binding, not tapping, is what sets this flag, so it turns on as soon as the row is
          // laid out with its badge.
          if(item.badgeVisible){this@MainMenuAdapter.promoShown = true}

        }

        helpType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_menu_help)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_help)

        }

        callerSmserType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_new_message)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.menu_item_caller_smser)
        }
        autoreplyType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_left_menu_autoreplypng)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_autoreply)
        }
        cashbackType -> {
          itemView.findViewById<ImageView>(R.id.img_item_icon).setImageResource(R.drawable.ic_credit_card_left_menu)
          itemView.findViewById<TextView>(R.id.text_item_title).setText(R.string.main_menu_cashback)
        }
      }
    }
  }

  /**
   * Twelve rows are always added, with the separator between settings and problem. Share and about
   * are appended only when isCountryNotKz is true, giving 14 rows. The preference is read once
   * here, so a later change does not alter the list.
   */
  init {
    items.add(MenuItem2(journalType))
    items.add(MenuItem2(cashbackType))
    items.add(MenuItem2(pushCallType))
    items.add(MenuItem2(autoreplyType))
    items.add(MenuItem2(profileType))
    items.add(MenuItem2(historyType))
    items.add(MenuItem2(patternsType))
    items.add(MenuItem2(billingType))
    items.add(MenuItem2(settingsType))
    items.add(MenuItem2(separatorType))
    items.add(MenuItem2(problemType))
    items.add(MenuItem2(helpType))
    if(PrefHelper.getInstance().isCountryNotKz){
      items.add(MenuItem2(shareType))
      items.add(MenuItem2(aboutType))
    }
  }

  override fun getItemCount() = items.size

  /**
   * Returning the raw code, for example 357 for journal, gives each menu type its own view type
   * and recycle pool, even though every type except the separator inflates the same layout.
   */
  override fun getItemViewType(position: Int) = items[position].type

  /**
   * Separator holders fail the cast and get nothing bound.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as? MenuViewHolder)?.bind(items[position])
  }

  /**
   * Only separatorType (100) chooses the separator layout; any other code, including an unknown
   * one, gets item_menu.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return if(viewType== separatorType) {
      val view = inflater.inflate(R.layout.item_menu_separator, parent, false)
      SeparatorViewHolder(view)
    }else{
      val view = inflater.inflate(R.layout.item_menu, parent, false)
      MenuViewHolder(view)
    }
  }

  /**
   * Looks up the row by type twice and changes the first match each time. An unknown type leaves
   * the items untouched but still redraws the list. Example: updateBadge(pushCallType, true, "3")
   * makes the push-call row show "3".
   */
  fun updateBadge(type: Int, visible: Boolean, sCount: String){
    items.firstOrNull { it.type == type }?.badgeVisible = visible
    items.firstOrNull { it.type == type }?.sCount = sCount
    notifyDataSetChanged()
  }

  /**
   * Example: selectItem(historyType) marks only the history row, while selectItem(problemType)
   * clears every selection because no row qualifies.
   */
  fun selectItem(type: Int){
    items.forEach {
      // the problem and share items are never shown as selected
      it.selected = it.type == type && (it.type != problemType && it.type != shareType)
    }
    notifyDataSetChanged()
  }

  /**
   * Unlike updateBadge, this leaves sCount unchanged, so a push-call badge shown again displays
   * its previous count.
   */
  fun setItemBadgeVisible(type: Int, visible: Boolean){
    items.firstOrNull { it.type == type }?.badgeVisible = visible
    notifyDataSetChanged()
  }

  /**
   * These codes must stay distinct because they serve as both lookup keys for the update methods
   * and view types. With a duplicate, firstOrNull would change only the earlier row.
   */
  companion object {
    val separatorType = 100
    val patternsType = 123
    val profileType = 132
    val historyType = 142
    val billingType = 153
    val settingsType = 253
    val aboutType = 250
    val problemType = 203
    val helpType = 299
    val shareType = 709
    val journalType = 357
    val pushCallType = 777
    val callerSmserType = 778
    val autoreplyType = 779
    val cashbackType = 780

    /**
     * Returns the autoreply type code itself (779), not a list index.
     */
    fun autoReplyTabPosition() = autoreplyType
  }
}
