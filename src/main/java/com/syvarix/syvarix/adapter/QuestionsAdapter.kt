/*
 * Shows a list of question strings and sends a tap on each row to a screen chosen by the row's
 * position. The adapter binds each string to the row's text view. The holder builds an
 * AnswerFragment whose arguments carry that position under the key "id". On click it asks the
 * nullable navigator to show one of these screens, so the fragment steps do nothing when navigator
 * is null. Positions 5 and 6 also start SlideActivity, and position 9 opens
 * SelectDefaultCallOrMessageFragment instead of the answer.
 */
package com.syvarix.syvarix.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.defaultsms.SelectDefaultCallOrMessageFragment
import com.syvarix.syvarix.ui.fragment.help.AnswerFragment
import com.syvarix.syvarix.ui.slidesettings.SlideActivity
import org.jetbrains.anko.startActivity

class QuestionsAdapter(val navigator: MainActivity2?, private val questions_list: MutableList<String>) : RecyclerView.Adapter<QuestionsAdapter.QuestionViewHolder>() {

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        holder.bind(questions_list[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        return QuestionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false))
    }

    override fun getItemCount(): Int = questions_list.size

    inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The id is the adapter position, so what a tap opens depends on the order of
         * questions_list: the string at index 3 gets id 3 in its bundle.
         */
        fun bind(question: String, id: Int) {
            itemView.findViewById<TextView>(R.id.questionName).text = question
            val bundle = Bundle()
            bundle.putInt("id", id)
            // A fresh AnswerFragment is built on every bind, even for position 9, whose click
            // never shows it.
            val answerFragment = AnswerFragment.newInstance(navigator)
            answerFragment.arguments = bundle

            itemView.setOnClickListener {
                when (id) {
                    // Besides the answer, these positions start SlideActivity with three drawables
                    // and FROM_HELP set to true; that launch uses the row's context and still
                    // happens when navigator is null.
                    5, 6 -> {
                        navigator?.showFragment(answerFragment, AnswerFragment.getLogTag(), true)
                        itemView.context.startActivity<SlideActivity>("IMAGE_ARRAY" to arrayListOf(R.drawable.group_1, R.drawable.group_2, R.drawable.group_3), "FROM_HELP" to true)
                    }
                    9 -> navigator?.showFragment(SelectDefaultCallOrMessageFragment.newInstance(navigator), SelectDefaultCallOrMessageFragment.getFragmentTag(), true)
                    else -> navigator?.showFragment(answerFragment, AnswerFragment.getLogTag(), true)
                }
            }
        }
    }
}
