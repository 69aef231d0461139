package com.galnenia.installer.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galnenia.installer.R

/** What the view-binding generator would make of res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val spinnerProgress: ProgressBar = root.findViewById(R.id.spinnerProgress)
    val stepsContainer: LinearLayout = root.findViewById(R.id.stepsContainer)
    val deviceList: LinearLayout = root.findViewById(R.id.deviceList)
    val cardVersion: LinearLayout = root.findViewById(R.id.cardVersion)
    val tvVersionInfo: TextView = root.findViewById(R.id.tvVersionInfo)
    val tvChangelog: TextView = root.findViewById(R.id.tvChangelog)
    val btnAction: Button = root.findViewById(R.id.btnAction)
    val btnSecondary: Button = root.findViewById(R.id.btnSecondary)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
