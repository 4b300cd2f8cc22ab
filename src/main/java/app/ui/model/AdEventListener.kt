package app.ui.model

/** A category of a categorized list, which its view holders are bound with. */
interface AdEventListener
