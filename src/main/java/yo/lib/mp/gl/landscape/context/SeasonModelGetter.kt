package yo.lib.mp.gl.landscape.context

import season.SeasonModel

/** The season ([LandscapeContext.seasonModel]), as the Java-style callers read it. */
fun LandscapeContext.getSeasonModel(): SeasonModel = seasonModel
