// Stand-in for Blaze3D's RenderPipeline: a named marker passed to blit.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
