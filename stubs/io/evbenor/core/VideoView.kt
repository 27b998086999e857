// Stand-in for the platform's video renderer: a view showing one video device's picture. No rendering.
package io.evbenor.core

import io.evbenor.core.models.DyteVideoDevice

class VideoView(val device: DyteVideoDevice?)
