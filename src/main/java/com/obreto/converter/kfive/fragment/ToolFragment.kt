/*
 * Shows a list of tools and opens an editing screen for the one the user taps. A tap does not act
 * at once: it stores the row in clickPos and shows a video ad. When the ad closes, fragmentAdClose
 * reads clickPos and either opens a media picker with a request code or starts MergeActivity
 * directly. The picker result comes back through pickerMedia, and its request code chooses the
 * activity that receives the picked media.
 */
package com.obreto.converter.kfive.fragment

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.activity.AdjustActivity
import com.obreto.converter.kfive.activity.AudioActivity
import com.obreto.converter.kfive.activity.CompressActivity
import com.obreto.converter.kfive.activity.CropActivity
import com.obreto.converter.kfive.activity.CutActivity
import com.obreto.converter.kfive.activity.FadeActivity
import com.obreto.converter.kfive.activity.MergeActivity
import com.obreto.converter.kfive.activity.SpeedActivity
import com.obreto.converter.kfive.activity.SplicingActivity
import com.obreto.converter.kfive.activity.TransformActivity
import com.obreto.converter.kfive.activity.VolumeActivity
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.adapter.TabAdapter
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.entity.PickerMediaResult
import com.obreto.converter.kfive.entity.TabModel
import com.obreto.converter.kfive.view.PickerMediaContract
import kotlinx.android.synthetic.main.fragment_tool.*
import org.jetbrains.anko.internals.AnkoInternals

class ToolFragment : AdFragment() {

    private lateinit var tabAdapter: TabAdapter
    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    /**
     * Row tapped before the ad was shown. -1 means no action is pending.
     */
    private var clickPos = -1
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here puts the launcher in place before the fragment is created, as AndroidX
        // requires, so fragmentAdClose can launch it later.
        pickerMedia =
            registerForActivityResult(PickerMediaContract()) { pickerResult: PickerMediaResult ->
                if (pickerResult.isPicker()) {
                    // Only the first picked item is used.
                    val model: MediaModel = pickerResult.getResultData()[0]
                    // Codes match the ones set in fragmentAdClose. For example, tapping row 3
                    // launches the video picker with code 3, and the result opens SplicingActivity
                    // with the file path. A code with no branch does nothing.
                    when (pickerResult.getRequestCode()) {
                        0 -> CutActivity.show(context, model.path)
                        1 -> CropActivity.show(context, model)
                        2 -> TransformActivity.show(context, model)
                        3 -> SplicingActivity.show(context, model.path)
                        4 -> AudioActivity.show(context, model)
                        5 -> CompressActivity.show(context, model.path)
                        6 -> SpeedActivity.show(context, model)
                        7 -> FadeActivity.show(context, model)
                        8 -> AdjustActivity.show(context, model)
                        13 -> VolumeActivity.show(context, model)
                    }
                }
            }
    }

    override fun getLayoutId() = R.layout.fragment_tool

    override fun initKotlinWidget() {
        //标题
        topBar.setTitle("更多工具")
        //工具列表
        tabList.layoutManager = LinearLayoutManager(context)
        tabAdapter = TabAdapter(TabModel.getData())
        tabList.adapter = tabAdapter
        // The tool does not open yet; the tapped row waits in clickPos until the ad closes.
        tabAdapter.setOnItemClickListener { _, _, position ->
            clickPos = position
            showVideoAd()

        }
    }

    override fun fragmentAdClose() {
        // Posting runs the action later on the view's message queue instead of inside the ad
        // callback.
        topBar.post {
            if (clickPos != -1) {
                when (clickPos) {
                    0 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(0))
                    1 -> pickerMedia.launch(PickerMediaParameter().audio().requestCode(1))
                    // Row 2 needs no picked file, so MergeActivity opens at once.
                    2 -> AnkoInternals.internalStartActivity(requireActivity(), MergeActivity::class.java, emptyArray())
                    3 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(3))
                    4 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(4))
                    5 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(5))
                }
            }
            // Reset so a later ad close without a new tap starts nothing. Rows above 5 are cleared
            // without any action.
            clickPos = -1
        }
    }
}
