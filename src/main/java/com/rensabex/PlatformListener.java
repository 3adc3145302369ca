package com.rensabex;

public interface PlatformListener
{
	int process_av_stream(int from_user, int from_dev, int stream_id, int codec, int len, byte[] data);
	int process_av_event(int event, int usr_id, int dev_id, int result, int param);
	int process_stream(Platform.MsgHDR hdr, byte[] data);
	int process_json(Platform.MsgHDR hdr, byte[] data);
	int process_xml(Platform.MsgHDR hdr, byte[] data);
}
