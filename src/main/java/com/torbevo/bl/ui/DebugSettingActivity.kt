/*
 * Lets the user enter an API address, a socket address, a socket port and another port, then saves
 * them as a JSON Config under the MMKV key "config". A reset button removes that key. When the
 * screen opens, any saved config is read back into the same four fields. Both actions report that
 * the change takes effect after a restart.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.torbevo.bl.R
import com.torbevo.bl.beans.Config
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

class DebugSettingActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting)
        setTitle("设置请求地址")

        // All four inputs are trimmed. Only the API address is required, and the other three may
        // be saved as empty strings.
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            var content = findViewById<EditText>(R.id.et_content).text.toString().trim()
            var socket = findViewById<EditText>(R.id.et_content1).text.toString().trim()
            var content3 = findViewById<EditText>(R.id.et_content3).text.toString().trim()
            var content2 = findViewById<EditText>(R.id.et_content2).text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "接口地址不能为空", Toast.LENGTH_SHORT).show()
            } else {
                val config = Config(content)
                config.socketIp = socket
                // et_content2 maps to socketPort and et_content3 maps to port, and the restore
                // code below uses the same mapping.
                config.socketPort = content2
                config.port = content3
                val json = Gson().toJson(config)
                // Overwrites any config saved earlier under the same key.
                MMKV.defaultMMKV().encode("config", json)
                Toast.makeText(this, "保存成功，重启生效", Toast.LENGTH_SHORT).show()
            }
        }
        // Clears only the stored value; the text already in the fields stays on screen.
        findViewById<TextView>(R.id.tv_reset_default).setOnClickListener {
            MMKV.defaultMMKV().removeValueForKey("config")
            Toast.makeText(this, "重置成功，重启生效", Toast.LENGTH_SHORT).show()
        }
        // Runs once in onCreate. A missing or empty stored string leaves the fields blank.
        val json = MMKV.defaultMMKV().decodeString("config")
        if (!json.isNullOrEmpty()) {
            val config = Gson().fromJson<Config>(json, Config::class.java)
            findViewById<EditText>(R.id.et_content).setText(config.ip)
            findViewById<EditText>(R.id.et_content1).setText(config.socketIp)
            findViewById<EditText>(R.id.et_content2).setText(config.socketPort)
            findViewById<EditText>(R.id.et_content3).setText(config.port)
        }
    }
}
