/*
 * Shows the home tool list and opens the chosen tool only after a video ad. A tap stores its
 * position in clickPos and calls showVideoAd; fragmentAdClose then reads clickPos and either
 * starts an activity directly or launches the media picker with the position as request code. The
 * picker callback registered in onAttach switches on that code to open the matching screen with
 * what was picked. The dubbing entry chains a second pick and carries the video path between the
 * two in dubVideo.
 */
package com.obreto.converter.kfive.fragment

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import com.obreto.converter.kfive.R
import com.obreto.converter.kfive.activity.AdjustActivity
import com.obreto.converter.kfive.activity.DubActivity
import com.obreto.converter.kfive.activity.FadeActivity
import com.obreto.converter.kfive.activity.ImageFormatActivity
import com.obreto.converter.kfive.activity.LuyinActivity
import com.obreto.converter.kfive.activity.MixActivity
import com.obreto.converter.kfive.activity.MixingActivity
import com.obreto.converter.kfive.activity.SpeedActivity
import com.obreto.converter.kfive.activity.SpgszhActivity
import com.obreto.converter.kfive.activity.TransformActivity
import com.obreto.converter.kfive.activity.VoiceActivity
import com.obreto.converter.kfive.activity.VolumeActivity
import com.obreto.converter.kfive.activity.WenjActivity
import com.obreto.converter.kfive.activity.WjActivity
import com.obreto.converter.kfive.activity.YPActivity
import com.obreto.converter.kfive.ad.AdFragment
import com.obreto.converter.kfive.adapter.TabAdapter
import com.obreto.converter.kfive.entity.AudioModel
import com.obreto.converter.kfive.entity.MediaModel
import com.obreto.converter.kfive.entity.PickerMediaParameter
import com.obreto.converter.kfive.entity.PickerMediaResult
import com.obreto.converter.kfive.entity.TabModel
import com.obreto.converter.kfive.view.PickerMediaContract
import kotlinx.android.synthetic.main.fragment_home.*
import org.jetbrains.anko.internals.AnkoInternals

class HomeFrament : AdFragment() {

    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    /**
     * -1 means no tap is waiting; it matches no branch of fragmentAdClose, so a close without a
     * pending tap opens nothing.
     */
    private var clickPos = -1
    /**
     * The video picked for 添加配音 while its audio is being picked.
     */
    private var dubVideo: String? = null

    /**
     * Registered in onAttach, before the fragment is STARTED, as in ToolFragment. The request
     * code is the entry's position; 16 is the audio pick that follows the video of 添加配音 (6).
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        pickerMedia =
            registerForActivityResult(PickerMediaContract()) { pickerResult: PickerMediaResult ->
                if (pickerResult.isPicker()) {
                    // Each code except 9 uses only this first item; code 9 passes the whole list,
                    // up to nine videos as set in fragmentAdClose.
                    val model: MediaModel = pickerResult.getResultData()[0]
                    when (pickerResult.getRequestCode()) {
                        0 -> TransformActivity.show(requireContext(), model)
                        1 -> SpeedActivity.show(requireContext(), model)
                        2 -> FadeActivity.show(requireContext(), model)
                        3 -> AdjustActivity.show(requireContext(), model)
                        4 -> VolumeActivity.show(requireContext(), model)
                        5 -> VoiceActivity.show(requireContext(), model)
                        6 -> {
                            dubVideo = model.path
                            // The callback runs again for this launch with code 16, which reads
                            // the video path stored on the line above.
                            pickerMedia.launch(PickerMediaParameter().audio().requestCode(16))
                        }
                        // If no video path is stored, the picked audio opens nothing; otherwise
                        // the audio's path and name become the AudioModel's url and title.
                        16 -> dubVideo?.let {
                            DubActivity.show(requireContext(), it, AudioModel(url = model.path, title = model.name))
                        }
                        9 -> SpgszhActivity.show(requireContext(), pickerResult.getResultData())
                    }
                }
            }
    }

    override fun getLayoutId() = R.layout.fragment_home

    override fun initKotlinWidget() {
        topBar.setTitle("首页")
        tabList.layoutManager = LinearLayoutManager(context)
        val tabAdapter = TabAdapter(TabModel.getHomeData())
        tabList.adapter = tabAdapter
        // As in ToolFragment, the click is remembered and the entry opens after the video ad.
        tabAdapter.setOnItemClickListener { _, _, position ->
            clickPos = position
            showVideoAd()
        }
    }

    override fun fragmentAdClose() {
        // The dispatch is posted to topBar's message queue, so it runs after the current callback
        // returns rather than inside it.
        topBar.post {
            when (clickPos) {
                // The position becomes the request code; for example, tapping 音量调节 (4) picks one
                // audio with code 4, and the callback opens VolumeActivity.
                0, 1, 2, 3, 4, 5 -> pickerMedia.launch(PickerMediaParameter().audio().requestCode(clickPos))
                6 -> pickerMedia.launch(PickerMediaParameter().video().requestCode(6))
                // Positions 7, 8 and 10-14 start their screens directly and never reach the picker
                // callback.
                7 -> AnkoInternals.internalStartActivity(requireActivity(), MixActivity::class.java, emptyArray())
                8 -> AnkoInternals.internalStartActivity(requireActivity(), MixingActivity::class.java, emptyArray())
                9 -> pickerMedia.launch(PickerMediaParameter().video().max(9).requestCode(9))
                10 -> AnkoInternals.internalStartActivity(requireActivity(), ImageFormatActivity::class.java, emptyArray())
                11 -> AnkoInternals.internalStartActivity(requireActivity(), LuyinActivity::class.java, emptyArray())
                12 -> AnkoInternals.internalStartActivity(requireActivity(), YPActivity::class.java, emptyArray())
                13 -> AnkoInternals.internalStartActivity(requireActivity(), WenjActivity::class.java, emptyArray())
                14 -> AnkoInternals.internalStartActivity(requireActivity(), WjActivity::class.java, emptyArray())
            }
            // Reset after every dispatch, so a later ad close does not reopen the same entry.
            clickPos = -1
        }
    }
}
