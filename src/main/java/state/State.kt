package state

/** Pending state that a StateHolder may be given. */
class PendingState

/** Configuration that a StateHolder is made with. */
class StateConfig
