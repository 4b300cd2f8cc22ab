package village.tractor

import app.horse.Horse
import village.VillageArena

/** The colour of shadows on the ground ([VillageArena.shadowColor]), as the tractor paints its own. */
fun VillageArena.getShadowColor(): Int = shadowColor

/** The horse ([VillageArena.horse]), whom the tractor gives way to. */
fun VillageArena.getHorse(): Horse = horse
