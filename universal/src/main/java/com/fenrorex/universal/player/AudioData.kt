/*
 * One chunk of audio bytes that PCMPlayer queues and plays, tagged with its session.
 */
package com.fenrorex.universal.player

class AudioData(val sessionId: Int, val data: ByteArray)
