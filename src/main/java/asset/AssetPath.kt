package asset

import platform.PathResourceLocator

/** The path of an asset, read as [PathResourceLocator] reads it. */
typealias AssetPath = PathResourceLocator
