package rs.lib.mp.fb

import atlasdata.AtlasData

/** The texture atlas description that [FbLoadTask] reads for the root type "FbTextureAtlas". */
typealias MpFbTextureAtlas = AtlasData
