/*
 * Exercises the tool registries. The first tests build one registry from descriptors and tool
 * bindings, run tools by name and the built-in tools-list tool, and cover the checks made at build
 * time. Later tests cover multi-stage registries, where each stage is its own registry found by
 * name or by one of its tools, and the deprecated single-stage helpers, which wrap one default
 * stage. The echo and greet fixtures show in each result whether a context was passed in.
 */
package ai.grazie.code.agents.core.tool

import ai.grazie.code.agents.core.exception.ToolNotRegisteredException
import ai.grazie.code.agents.core.model.tools.ToolDescriptorProvider
import ai.grazie.code.agents.core.tools.model.ToolDescriptor
import ai.grazie.code.agents.tools.registry.GlobalAgentToolsRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ToolRegistryTest {
    /**
     * Every call gets this object, and both fixtures read its "text" value, so "hi" in a result
     * shows the arguments reached the tool.
     */
    private val args = buildJsonObject { put("text", "hi") }

    private val echo = object : StatelessTool {
        override suspend fun execute(args: JsonObject): String = args["text"]!!.jsonPrimitive.content
    }

    /**
     * Generic over the context, so one factory serves the String "ctx" registry and the Int 42
     * stage; a result of "ctx:hi" or "42:hi" shows which context the registry passed.
     */
    private fun <Context> greet() = object : Tool<Context> {
        override suspend fun execute(context: Context, args: JsonObject): String = "$context:${args["text"]!!.jsonPrimitive.content}"
    }

    @Test
    fun `tools run by name with the registry's context and the tools list returns the descriptors`() = runBlocking {
        // This descriptor list is what the build checks the bindings against, and the tools-list
        // tool returns it in this order.
        val registry = ToolRegistry.create("ctx", listOf(ToolDescriptor("greet"), ToolDescriptor("echo"))) {
            tool { "greet" to greet() }
            tool("echo", echo)
        }

        assertEquals("ctx:hi", registry.executeTool("greet", args))
        assertEquals("hi", registry.executeTool("echo", args))
        // With no toolsListName given, the name "__tools_list__" answers with the descriptors as
        // one JSON array.
        assertEquals("""[{"name":"greet"},{"name":"echo"}]""", registry.executeTool("__tools_list__", args))
        // getTool throws rather than returning null, and the message names the tool that was asked
        // for.
        assertContains(assertFailsWith<ToolNotRegisteredException> { registry.getTool("missing") }.message!!, "missing")

        // toolsListName replaces the default name of the tools-list tool.
        val stateless = ToolRegistry.create(Unit, listOf(ToolDescriptor("echo")), toolsListName = "tools") {
            statelessTool("echo", echo)
        }
        assertEquals("hi", stateless.executeTool("echo", args))
        assertEquals("""[{"name":"echo"}]""", stateless.executeTool("tools", args))
    }

    @Test
    fun `build refuses missing and unexpected tools, naming them`() {
        // A descriptor with no bound tool fails the build with IllegalStateException naming it;
        // below, a bound tool with no descriptor fails and is reported as unexpected.
        val missing = assertFailsWith<IllegalStateException> {
            ToolRegistry.create(Unit, listOf(ToolDescriptor("echo"), ToolDescriptor("read"))) { statelessTool("echo", echo) }
        }
        assertContains(missing.message!!, "Missing tools: read")

        val unexpected = assertFailsWith<IllegalStateException> {
            ToolRegistry.create(Unit, listOf(ToolDescriptor("echo"))) {
                statelessTool("echo", echo)
                statelessTool("write", echo)
            }
        }
        assertContains(unexpected.message!!, "Unexpected tools: write")
    }

    @Test
    fun `multi-stage registry finds stages by name and by tool, and lists each stage's tools`() = runBlocking {
        val registry = multiStageToolRegistry {
            stage("search", 42, listOf(ToolDescriptor("find")), toolsListName = "search_tools") { tool("find", greet()) }
            statelessStage("edit", listOf(ToolDescriptor("write")), toolsListName = "edit_tools") { statelessTool("write", echo) }
        }

        assertEquals("42:hi", registry.findStageByName("search").executeTool("find", args))
        assertEquals("edit", registry.findStageByTool("write"))
        // A stage's tools-list name counts as one of its tools, so it resolves to that stage,
        // while an unknown tool gives null.
        assertEquals("search", registry.findStageByTool("search_tools"))
        assertNull(registry.findStageByTool("read"))
        // Each stage maps only to its own descriptors, without its tools-list entry.
        assertEquals(
            mapOf("search" to listOf(ToolDescriptor("find")), "edit" to listOf(ToolDescriptor("write"))),
            registry.listToolsForAllStages()
        )
        // Unlike findStageByTool, an unknown stage name throws instead of giving null.
        assertFailsWith<IllegalStateException> { registry.findStageByName("review") }

        // The same tool name in two stages is refused while building, and the message names the
        // later stage first.
        val duplicate = assertFailsWith<IllegalArgumentException> {
            multiStageToolRegistry {
                statelessStage("a", listOf(ToolDescriptor("write")), toolsListName = "a_tools") { statelessTool("write", echo) }
                statelessStage("b", listOf(ToolDescriptor("write")), toolsListName = "b_tools") { statelessTool("write", echo) }
            }
        }
        assertContains(duplicate.message!!, "Tool write is defined both in b and a")
    }

    @Suppress("DEPRECATION")
    @Test
    fun `single-stage registries hold one default stage over each descriptor provider`() = runBlocking {
        val registryTools = object : GlobalAgentToolsRegistry.Tools {
            override fun getTools() = listOf(ToolDescriptor("find"))
        }
        // Pairs each registry with its expected result: the registry with a context prefixes
        // "ctx:", and the stateless ones return the bare text. Together they cover
        // ToolDescriptorProvider.static with a list, static with one descriptor, and fromRegistry.
        val registries = listOf(
            "ctx:hi" to singleStageToolRegistry(ToolDescriptorProvider.static(listOf(ToolDescriptor("find"))), "ctx") {
                tool("find", greet())
            },
            "hi" to singleStageStatelessToolRegistry(ToolDescriptorProvider.static(ToolDescriptor("find"))) {
                statelessTool("find", echo)
            },
            "hi" to singleStageStatelessToolRegistry(ToolDescriptorProvider.fromRegistry(registryTools)) {
                statelessTool("find", echo)
            },
        )

        for ((expected, registry) in registries) {
            assertEquals(mapOf(StagedToolRegistry.DEFAULT_STAGE to listOf(ToolDescriptor("find"))), registry.listToolsForAllStages())
            assertEquals(StagedToolRegistry.DEFAULT_STAGE, registry.findStageByTool("find"))
            assertEquals(expected, registry.findStageByName(StagedToolRegistry.DEFAULT_STAGE).executeTool("find", args))
        }
    }
}
