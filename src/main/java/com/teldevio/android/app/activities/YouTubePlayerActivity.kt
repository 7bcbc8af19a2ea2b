/*
 * Plays a YouTube video by loading generated player HTML into a WebView, then polls the page's
 * player every 300 ms to drive a seek bar and an elapsed/total time label. The seek bar works in
 * hundredths of a second. While the user drags it, polling is paused through
 * progressUpdatesEnabled, and each user-made change is sent back to the player as a JavaScript
 * seek. The polling loop runs in the lifecycle coroutine scope.
 */
package com.teldevio.android.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope
import app.common.YouTubePlayerHtml
import app.util2.Logger
import com.wundasmart.app.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class YouTubePlayerActivity : AppCompatActivity() {
	
	companion object Launcher {
		
		@JvmStatic
		fun startActivity(context: Context, videoId: String) {
			val intent = Intent(context, YouTubePlayerActivity::class.java )
			// The key must match the one onCreate reads; if the extra is absent, onCreate falls
			// back to an empty video id.
			intent.putExtra("ARG_VIDEO_ID", videoId)
			context.startActivity(intent)
		}
		
	}
	
	private lateinit var webView: WebView
	private lateinit var mPlayTimeTextView: TextView
	private lateinit var mSeekBar: SeekBar
	
	/**
	 * Cleared while the user drags the seek bar, so polling does not move the thumb away from
	 * their finger.
	 */
	private var progressUpdatesEnabled = true
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_youtube_player)
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
		supportActionBar?.setTitle(R.string.support)
		
		webView = findViewById(R.id.webview)!!
		mPlayTimeTextView = findViewById(R.id.play_time)!!
		
		webView.setInitialScale(1)
		webView.setWebChromeClient(WebChromeClient())
		webView.setWebViewClient(WebViewClient())
		webView.settings.javaScriptCanOpenWindowsAutomatically = true
		webView.settings.javaScriptEnabled = true
		webView.settings.loadWithOverviewMode = true
		webView.settings.useWideViewPort = true
		webView.settings.mediaPlaybackRequiresUserGesture = false
		webView.settings.domStorageEnabled = true
		
		mSeekBar = findViewById(R.id.video_seekbar)!!
		mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
				if (fromUser) {
					seekTo(progress)
				}
			}
			
			override fun onStartTrackingTouch(bar: SeekBar) {
				progressUpdatesEnabled = false
			}
			
			override fun onStopTrackingTouch(bar: SeekBar) {
				progressUpdatesEnabled = true
			}
		})
		
		val videoId = intent.extras!!.getString("ARG_VIDEO_ID") ?: ""
		val html = YouTubePlayerHtml.buildPlayerHtml(videoId, 0)
		
		webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null)
		
		// Both values stay -1 until a JavaScript result arrives. The callbacks run asynchronously,
		// so each tick shows values from an earlier poll, and a non-numeric result resets a value
		// to -1.
		var currentTime = -1f
		var duration = -1f
		
		lifecycle.coroutineScope.launch {
			while (isActive) {
				if (progressUpdatesEnabled) {
					webView.evaluateJavascript("javascript:player.getCurrentTime();") {
						result -> currentTime = result.toFloatOrNull() ?: -1f
					}
					webView.evaluateJavascript("javascript:player.getDuration();") {
						result -> duration = result.toFloatOrNull() ?: -1f
					}
					Logger.debug("YouTubePlayerActivity", formatTime(currentTime.toInt()) + " / " + formatTime(duration.toInt()) + " ")
					if (duration > 0 && currentTime >= 0) {
						// Scaling by 100 gives the bar centisecond resolution: a duration of 212.5
						// s sets max to 21250.
						mSeekBar.max = (duration * 100).toInt()
						mSeekBar.progress = (currentTime * 100).toInt()
						mPlayTimeTextView.text = formatTime(currentTime.toInt()) + " / " + formatTime(duration.toInt())
					} else {
						mPlayTimeTextView.text = ""
					}
				}
				delay(300)
			}
		}
		
	}
	
	/**
	 * Hours are dropped. For example, 3725 s gives minutes 62, which is shown as "02:05".
	 */
	private fun formatTime(seconds: Int): String {
		val minutes = seconds / 60
		return String.format("%02d:%02d", minutes % 60, seconds % 60)
	}
	
	/**
	 * u is in hundredths of a second, and integer division truncates it to whole seconds: 12345
	 * seeks to 123.
	 */
	fun seekTo(u: Int) {
		lifecycle.coroutineScope.launch {
			webView.evaluateJavascript("javascript:player.seekTo(" + u / 100 +");") {
			}
		}
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// Pressing Up closes the activity with a cancelled result.
			setResult(RESULT_CANCELED)
			finish()
		}
		return super.onOptionsItemSelected(item)
	}
	
}
