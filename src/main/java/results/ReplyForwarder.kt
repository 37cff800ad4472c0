package results

import channels.RegistrationCallback

/** Holds the reply that ExportTask's error kinds answer. */
class ReplyForwarder(@JvmField val reply: RegistrationCallback)
