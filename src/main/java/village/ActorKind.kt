package village

/** The village's people ([VillageCharacter]), as the pair scenes name them. */
typealias ActorKind = VillageCharacter
