/*
 * Demonstrates the public entry points in the order a caller needs them: build the registry, take
 * its default stage and execute tools by name; then create the manager over a new cache directory,
 * start the service and stop it.
 */
package ai.grazie.code.agents.example

import ai.grazie.code.agents.core.model.tools.ToolDescriptorProvider
import ai.grazie.code.agents.core.tool.StagedToolRegistry
import ai.grazie.code.agents.core.tool.StatelessTool
import ai.grazie.code.agents.core.tool.singleStageStatelessToolRegistry
import ai.grazie.code.agents.core.tool.statelessTool
import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonConfig
import ai.grazie.code.agents.ideformer.daemon.IdeFormerDaemonManager
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs a tool and the tools-list tool of a single-stage registry, then starts the IdeFormer daemon
 * (the stand-in from stubs/, version "stub"), prints where it listens, and stops it.
 */
@Suppress("DEPRECATION")
fun main() = runBlocking {
    // One descriptor and one bound tool with the same name, since the registry refuses to build
    // with either one missing.
    val registry = singleStageStatelessToolRegistry(ToolDescriptorProvider.static(ToolDescriptor("greet"))) {
        statelessTool("greet", object : StatelessTool {
            override suspend fun execute(args: JsonObject): String = "Hello, ${args["name"]!!.jsonPrimitive.content}!"
        })
    }
    val stage = registry.findStageByName(StagedToolRegistry.DEFAULT_STAGE)
    println("greet: " + stage.executeTool("greet", buildJsonObject { put("name", "agent") }))
    // The tools-list tool is built in, so it runs without being bound and prints the descriptors
    // as a JSON array.
    println("__tools_list__: " + stage.executeTool("__tools_list__", JsonObject(emptyMap())))

    // The version selects the executable that the manager resolves, and the new temporary
    // directory gives it an empty cache.
    val daemon = IdeFormerDaemonManager(IdeFormerDaemonConfig(version = "stub", cacheDir = createTempDirectory("ideformer-cache")))
    // The call returns the connection config, which prints as its protocol, host and port.
    println("IdeFormer daemon: " + daemon.startServiceIfNotRunning())
    daemon.stopService()
}
