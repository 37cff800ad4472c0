package results

import io.flutter.plugin.common.MethodChannel

/** Holds the reply that ExportTask's error kinds answer. */
class ReplyForwarder(@JvmField val reply: MethodChannel.Result)
