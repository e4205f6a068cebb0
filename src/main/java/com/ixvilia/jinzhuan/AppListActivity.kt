/*
 * Reads every MAIN/LAUNCHER activity from the package manager once in onCreate and turns each
 * package into an AppItem with its label and icon. That list goes to a BaseAdapter behind the
 * ListView. The click listener indexes the same list instance, so a row's position leads straight
 * to the package whose extras are returned. The title and back arrow are the screen's shared
 * header views, found by id.
 */
package com.ixvilia.jinzhuan

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor

/**
 * Lists the launchable apps; tapping one finishes with RESULT_OK and the extras "package_name"
 * and "app_name". Leaving with back returns RESULT_CANCELED.
 */
class AppListActivity : AppCompatActivity() {

    /**
     * The icon is loaded once, while the list is built, so binding a row only sets a Drawable that
     * is already loaded.
     */
    private class AppItem(val packageName: String, val appName: String, val icon: Drawable)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        statusBarColor(ContextCompat.getColor(this, R.color.yellow))
        darkMode(true)
        /**
         * With safe calls, a layout without these views just skips the title and the back handling
         * instead of failing.
         */
        findViewById<TextView>(R.id.tvTitle)?.text = "选择应用"
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { finish() }

        /**
         * Loaded synchronously before the adapter is set; if no launchable app is found, the list
         * shows no rows.
         */
        val apps = loadLaunchableApps()
        val listView = findViewById<ListView>(android.R.id.list)
        listView.adapter = AppAdapter(apps)
        listView.setOnItemClickListener { _, _, position, _ ->
            val app = apps[position]
            setResult(RESULT_OK, Intent()
                .putExtra("package_name", app.packageName)
                .putExtra("app_name", app.appName))
            finish()
        }
    }

    /** One row per package with a MAIN/LAUNCHER activity. */
    private fun loadLaunchableApps(): List<AppItem> {
        // distinctBy keeps the first ResolveInfo for each package. An app with two launcher
        // activities therefore appears once, with the first activity's label and icon.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(intent, 0)
            .distinctBy { it.activityInfo.packageName }
            .map { info: ResolveInfo ->
                AppItem(
                    info.activityInfo.packageName,
                    info.loadLabel(packageManager).toString(),
                    info.loadIcon(packageManager)
                )
            }
    }

    private class AppAdapter(private val apps: List<AppItem>) : BaseAdapter() {

        override fun getCount(): Int = apps.size

        override fun getItem(position: Int): Any = apps[position]

        /**
         * Ids are positions; the list is not changed after construction, so each id stays tied to
         * one app.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given; the two views are looked up again on
            // every bind.
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
            val app = apps[position]
            view.findViewById<ImageView>(R.id.appIcon).setImageDrawable(app.icon)
            view.findViewById<TextView>(R.id.appName).text = app.appName
            return view
        }
    }
}
