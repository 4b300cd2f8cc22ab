package net

/** A connection to the network, whose changes a sync [sync.Channel] tells of. */
interface Connection
