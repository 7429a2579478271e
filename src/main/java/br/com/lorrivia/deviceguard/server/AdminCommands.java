/*
 * Registers operator commands for looking up device records, banning and unbanning devices,
 * listing bans, and checking or reloading DeviceGuard. Each handler passes its database work to
 * run, which queues it on the runtime's worker executor so the game thread does not wait on
 * storage. The work returns a reply text, and run sends that text, or an error, back through the
 * server thread.
 */
package br.com.lorrivia.deviceguard.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class AdminCommands {
 /**
  * Public and mutable. By default it requires permission level 3, and every command's requires
  * lambda reads it each time the check runs.
  */
 public static Predicate<CommandSourceStack> permission = s -> s.hasPermission(3);
 /**
  * A unit of command work that runs on the worker and returns the message to show on success.
  */
 @FunctionalInterface private interface Work { String run(ServerRuntime r) throws Exception; }

 /**
  * Returns 1 as soon as the work is queued, not when it finishes. The real outcome reaches the
  * source later as a success or failure message.
  */
 private static int run(CommandSourceStack source, Supplier<ServerRuntime> runtime, Work work) {
  ServerRuntime r = runtime.get();
  if (r == null) { source.sendFailure(Component.literal("DeviceGuard indisponível.")); return 0; }
  try {
   r.worker.execute(() -> {
    try {
     String text = work.run(r);
     r.server.execute(() -> source.sendSuccess(() -> Component.literal(text), false));
    } catch (Database.LookupException e) {
     r.server.execute(() -> source.sendFailure(Component.literal(e.getMessage())));
    } catch (Exception e) {
     r.server.execute(() -> source.sendFailure(Component.literal("DeviceGuard: operação não concluída. Confira jogador/ID, configuração e disponibilidade do banco.")));
    }
   });
   return 1;
  } catch (RejectedExecutionException e) {
   source.sendFailure(Component.literal("DeviceGuard ocupado; tente novamente."));
   return 0;
  }
 }

 public static void register(RegisterCommandsEvent event, Supplier<ServerRuntime> runtime) {
  CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
  d.register(Commands.literal("devicebanlist").requires(s -> permission.test(s))
   .executes(c -> listBans(c.getSource(), runtime, 1))
   .then(Commands.argument("pagina", IntegerArgumentType.integer(1))
    .executes(c -> listBans(c.getSource(), runtime, IntegerArgumentType.getInteger(c, "pagina")))));
  // The four lookup commands share one handler, which branches on the captured command name.
  for (String command : List.of("deviceinfo", "deviceaccounts", "devices", "devicehistory")) {
   d.register(Commands.literal(command).requires(s -> permission.test(s))
    .then(Commands.argument("player", StringArgumentType.word()).executes(c -> {
     String player = StringArgumentType.getString(c, "player");
     return run(c.getSource(), runtime, r -> {
      if (command.equals("devicehistory")) {
       String h = r.db.history(player); return h.isEmpty() ? "Sem histórico administrativo." : h;
      }
      if (command.equals("devices")) {
       List<String> rows = new ArrayList<>();
       for (String id : r.db.devices(player)) {
        Database.Device v = r.db.get(id);
        rows.add(v.display() + " | " + v.provider() + " | " + (v.banned() ? "BANIDO" : "LIMPO"));
       }
       return rows.isEmpty() ? "Sem dispositivos registrados." : String.join("\n", rows);
      }
      // Reached only by deviceinfo and deviceaccounts, since the other two names return above.
      // Both report the player's latest device.
      String id = r.db.latest(player); List<String> accounts = r.db.accounts(id);
      if (command.equals("deviceaccounts")) return "Contas associadas a " + r.db.get(id).display() + ":\n" + String.join("\n", accounts);
      Database.Device v = r.db.get(id);
      return "Rede Nerd DeviceGuard\nJogador: " + player + "\nDevice ID: " + v.display() + "\nID completo: " + v.id()
       + "\nStatus: " + (v.banned() ? "BANIDO" : "LIMPO") + "\nIdentity Provider: " + v.provider()
       + "\nPrimeiro acesso: " + Instant.ofEpochMilli(v.first()) + "\nÚltimo acesso: " + Instant.ofEpochMilli(v.last())
       + "\nTentativas autenticadas: " + v.count() + "\nContas / UUIDs:\n" + String.join("\n", accounts);
     });
    })));
  }
  for (String command : List.of("deviceban", "devicebanid")) {
   d.register(Commands.literal(command).requires(s -> permission.test(s))
    .then(Commands.argument("target", StringArgumentType.word())
    .then(Commands.argument("reason", StringArgumentType.greedyString()).executes(c -> {
     String target = StringArgumentType.getString(c, "target");
     String reason = StringArgumentType.getString(c, "reason"), actor = c.getSource().getTextName();
     // An over-long reason is refused on the calling thread before any work is queued.
     if (reason.length() > 512) {
      c.getSource().sendFailure(Component.literal("Motivo limitado a 512 caracteres."));
      return 0;
     }
     return run(c.getSource(), runtime, r -> {
      // deviceban bans the device most recently recorded for a player name, while devicebanid
      // passes the given ID through resolve.
      String id = command.equals("deviceban") ? r.db.latest(target) : r.db.resolve(target);
      // The ban is stored first and the kick is then scheduled on the server thread, so the ban
      // holds even when the player is offline.
      r.db.ban(id, reason, actor, true); r.server.execute(() -> r.kickDevice(id, reason));
      return "Dispositivo banido: " + r.db.get(id).display() + "\nAlvo: " + target + "\nMotivo: " + reason
       + "\nBan salvo no servidor, mesmo com o jogador offline.";
     });
    }))));
  }
  d.register(Commands.literal("deviceunban").requires(s -> permission.test(s))
   .then(Commands.argument("deviceId", StringArgumentType.word()).executes(c -> {
    String id = StringArgumentType.getString(c, "deviceId"), actor = c.getSource().getTextName();
    return run(c.getSource(), runtime, r -> {
     // Unbanning reuses ban with the flag set to false and an empty reason.
     String full = r.db.resolve(id); r.db.ban(full, "", actor, false);
     return "Ban removido: " + r.db.get(full).display();
    });
   })));
  d.register(Commands.literal("deviceguard").requires(s -> permission.test(s))
   .then(Commands.literal("status").executes(c -> run(c.getSource(), runtime, r ->
    "Rede Nerd DeviceGuard 1.0.4\n" + (r.db == null ? "Banco DESCONECTADO; failMode=" + r.config.failMode()
    : r.db.status()) + "\nHandshakes pendentes: " + r.pendingCount())))
   .then(Commands.literal("reload").executes(c -> run(c.getSource(), runtime, r -> {
    r.reload(); return "Configurações recarregadas. Conexões em andamento preservam as regras anteriores.";
   }))));
 }

 private static int listBans(CommandSourceStack source, Supplier<ServerRuntime> runtime, int page) {
  return run(source, runtime, r -> {
   Database.BanPage result = r.db.bannedPlayers(page);
   if (result.total() == 0) return "Rede Nerd DeviceGuard: nenhum dispositivo banido.";
   // The page count is the total divided by ten, rounded up: 25 links give (25 + 9) / 10 = 3
   // pages.
   long pages = (result.total() + 9) / 10;
   // A page past the end returns no entries while the total is positive, so the valid range is
   // shown instead.
   if (result.entries().isEmpty()) return "Página inexistente. Use /devicebanlist de 1 até " + pages + ".";
   StringBuilder text = new StringBuilder("Rede Nerd DeviceGuard — Banimentos ativos\nPágina ")
    .append(page).append('/').append(pages).append(" | Vínculos conta/dispositivo: ").append(result.total());
   for (Database.BanEntry entry : result.entries()) {
    text.append("\n\nJogador: ").append(entry.player() == null ? "(sem conta associada)" : entry.player());
    if (entry.uuid() != null) text.append("\nUUID: ").append(entry.uuid());
    text.append("\nDevice ID: ").append(entry.display()).append("\nMotivo: ").append(entry.reason())
     .append("\nAdministrador: ").append(entry.actor()).append(" | Data: ").append(Instant.ofEpochMilli(entry.bannedAt()));
   }
   // The next-page hint appears on every page except the last.
   if (page < pages) text.append("\n\nPróxima página: /devicebanlist ").append(page + 1);
   return text.toString();
  });
 }
}
