/*
 * Callbacks the platform invokes for audio and video streams, AV events, and raw, JSON or XML
 * payloads carried with message headers.
 */
package com.rensabex;

public interface PlatformListener
{
	int process_av_stream(int mediaType, int event, int format, int clusterId, int userId, byte[] data);
	int process_av_event(int userId, int mediaType, int event, int value1, int value2);
	int process_stream(Platform.MsgHDR hdr, byte[] data);
	int process_json(Platform.MsgHDR hdr, byte[] data);
	int process_xml(Platform.MsgHDR hdr, byte[] data);
}
