package context

/** The settings a landscape context runs with: [id], the landscape's id. */
class Settings(val id: String)
