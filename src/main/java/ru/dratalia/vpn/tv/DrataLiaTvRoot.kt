/*
 * Draws the whole TV interface from the view model's state flows and picks one of four screens: a
 * splash while the app starts or an account is being restored, an email-and-code login, a
 * no-subscription page with a QR code, or the connect home with its server picker. Each screen
 * reads values collected once in the root and sends actions back through view model methods, so
 * the composables keep only local UI state such as focus and whether the picker is open. Focus is
 * moved with FocusRequesters inside LaunchedEffect so a D-pad remote always lands on a control.
 * TvRemoteButton is the shared focusable button that scales and outlines itself when focused, and
 * a toast overlay sits above whichever screen is shown.
 */
package ru.dratalia.vpn.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dratalia.vpn.core.design.DesignTokens
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation

/**
 * Splash title text; the other screens write their heading inline instead of reading this
 * constant.
 */
private const val TV_PRODUCT_NAME = "Vulpine"

/**
 * Dark palette shared by every screen: Accent marks titles, primary buttons and the toast, and
 * Danger marks validation and connection errors.
 */
private val Bg = Color(DesignTokens.BG)
private val CardBg = Color(DesignTokens.BG_CARD)
private val Accent = Color(DesignTokens.ACCENT)
private val TextPrimary = Color(DesignTokens.TEXT_PRIMARY)
private val TextSecondary = Color(DesignTokens.TEXT_SECONDARY)
private val SecondaryButton = Color(0xFF1A1F28)
private val FocusedButton = Color(0xFF303744)
private val Danger = Color(0xFFFF6B6B)

/**
 * Screen choice order matters: the splash check runs first, so a stored session that is still
 * being restored never flashes the login form. Login comes next when there is no user, then the
 * subscription gate, and only then the home screen.
 */
@Composable
fun DrataLiaTvRoot(viewModel: TvVpnViewModel, openUrl: (String) -> Unit) {
    val phase by viewModel.phase.collectAsState()
    val state by viewModel.connectionState.collectAsState()
    val user by viewModel.user.collectAsState()
    val accountRestoring by viewModel.accountRestoring.collectAsState()
    val serverList by viewModel.locations.collectAsState()
    val selected by viewModel.selectedLocation.collectAsState()
    val toast by viewModel.toastMessage.collectAsState()
    val elapsed by viewModel.connectedSeconds.collectAsState()
    val appConfig by viewModel.appConfig.collectAsState()
    val login by viewModel.login.collectAsState()

    // Keyed on the user id, so locations reload once after each login or account switch and not on
    // every recomposition; when the key becomes null on logout the body does nothing.
    LaunchedEffect(user?.userId) {
        if (user != null) viewModel.refreshLocations()
    }

    // Read as a plain property of the view model, not collected from a flow like the values above.
    val hasActiveSubscription = viewModel.hasActiveSubscription

    Box(Modifier.fillMaxSize().background(Bg).padding(40.dp)) {
        when {
            // The splash also covers the gap where there is no user yet but a restore is running;
            // the slogan falls back to a fixed string while the app config is still null.
            phase == AppPhase.SPLASH || (user == null && accountRestoring) -> {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(TV_PRODUCT_NAME, color = Accent, fontSize = 52.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        appConfig?.slogan ?: DesignTokens.SLOGAN,
                        color = TextSecondary,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            user == null -> TvEmailLogin(viewModel, login)
            // The check-again action reuses refreshLocations, the same reload the user-id effect
            // above triggers after login.
            !hasActiveSubscription -> TvNoSubscription(viewModel.accountEmail, viewModel::refreshLocations, viewModel::logout)
            else -> TvSimpleHome(
                viewModel,
                state,
                elapsed,
                user?.plan,
                selected?.id,
                selected?.displayTitle,
                serverList,
                viewModel.isRealCoreAvailable()
            )
        }

        // Drawn last inside the Box, so it overlays the current screen at the bottom; a null or
        // blank message hides it.
        if (!toast.isNullOrBlank()) {
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp)
                    .background(Accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = 22.dp, vertical = 12.dp)
            ) { Text(toast ?: "", color = Color.White, fontSize = 16.sp) }
        }
    }
}

/**
 * Two-step login: the email field stays editable until a code is sent, then it locks and a code
 * field appears below it. The single submit button switches between requesting and confirming on
 * codeSent, and whether it is enabled comes from canRequestCode or canConfirm on the model.
 */
@Composable
private fun TvEmailLogin(model: TvVpnViewModel, state: TvLoginUiState) {
    val emailFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        disabledTextColor = TextSecondary,
        cursorColor = Accent,
        focusedBorderColor = Color.White,
        unfocusedBorderColor = TextSecondary,
        disabledBorderColor = TextSecondary.copy(alpha = 0.5f),
        focusedLabelColor = TextPrimary,
        unfocusedLabelColor = TextSecondary,
        disabledLabelColor = TextSecondary,
    )

    // Runs whenever codeSent flips and moves focus to the field that must be filled next.
    // runCatching absorbs the IllegalStateException requestFocus throws if the requester is not
    // yet attached to a composed node.
    LaunchedEffect(state.codeSent) {
        runCatching { if (state.codeSent) codeFocus.requestFocus() else emailFocus.requestFocus() }
    }

    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left half holds only explanatory text; both halves share the width equally through
        // weight 1.
        Column(
            Modifier.weight(1.0f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Vulpine TV", color = Accent, fontSize = 42.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            Text("Вход по почте", color = TextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            Text(
                "Введите почту, с которой вы оплатили подписку на сайте, в боте или в приложении Vulpine. Мы пришлём на неё код из шести цифр.",
                color = TextSecondary,
                fontSize = 20.sp,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(18.dp))
            Text(
                "Телевизор займёт одно место устройства в вашем тарифе.",
                color = TextSecondary.copy(alpha = 0.85f),
                fontSize = 16.sp,
            )
        }

        Column(
            Modifier
                .weight(1.0f)
                .background(CardBg, RoundedCornerShape(24.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Disabled while busy or once a code is sent, so the address the code went to cannot
            // be edited; the keyboard's Send action requests a code exactly like the button.
            OutlinedTextField(
                value = state.email,
                onValueChange = model::onEmailChange,
                modifier = Modifier.fillMaxWidth().focusRequester(emailFocus),
                enabled = !state.busy && !state.codeSent,
                textStyle = TextStyle(fontSize = 22.sp),
                label = { Text("Электронная почта") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { model.requestCode() }),
                colors = fieldColors,
            )

            if (state.codeSent) {
                Text("Код отправлен. Проверьте входящие и папку «Спам».", color = TextSecondary, fontSize = 16.sp)
                // NumberPassword gives a digit keyboard, the wide letter spacing separates the
                // digits, and the keyboard's Done action confirms like the button.
                OutlinedTextField(
                    value = state.code,
                    onValueChange = model::onCodeChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(codeFocus),
                    enabled = !state.busy,
                    textStyle = TextStyle(fontSize = 26.sp, letterSpacing = 6.sp),
                    label = { Text("Код из письма") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { model.confirmCode() }),
                    colors = fieldColors,
                )
            } else {
                // The email validation message shows only in the first step; once the code field
                // appears it is hidden.
                model.emailProblemText(state.email)?.let { Text(it, color = Danger, fontSize = 16.sp) }
            }
            // Errors from the model are shown in both steps, below the validation text.
            state.error?.let { Text(it, color = Danger, fontSize = 16.sp) }

            // Busy takes priority over the step, so the label reads as waiting during either
            // request.
            val title = if (state.busy) "Подождите…" else if (state.codeSent) "Войти" else "Получить код"
            val canSubmit = if (state.codeSent) model.canConfirm(state) else model.canRequestCode(state)
            TvRemoteButton(
                title = title,
                subtitle = null,
                onClick = { if (state.codeSent) model.confirmCode() else model.requestCode() },
                primary = true,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().height(68.dp),
            )

            // Offered only after a code was sent; changeEmail is the only path back to the
            // editable email step.
            if (state.codeSent) {
                TvRemoteButton(
                    title = "Другая почта или новый код",
                    subtitle = null,
                    onClick = model::changeEmail,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                )
            }
        }
    }
}

/**
 * Shown to a signed-in user without an active subscription: it explains how to buy, offers a
 * recheck and a logout, and shows a QR code for ordering from a phone. Focus goes to the recheck
 * button once on entry, so pressing OK on the remote immediately retries.
 */
@Composable
private fun TvNoSubscription(email: String?, onRefresh: () -> Unit, onLogout: () -> Unit) {
    val refreshFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { refreshFocus.requestFocus() } }

    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1.1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Vulpine TV", color = Accent, fontSize = 42.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            Text("Нет активной подписки", color = TextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // A null or blank email drops the address from the sentence instead of printing an
            // empty one.
            val who = if (!email.isNullOrBlank()) "Вы вошли как $email, но " else "Вы вошли, но "
            Text(
                who + "на этом аккаунте сейчас нет подписки. Оформите её с телефона по QR-коду или на сайте vpn-site.example, затем нажмите «Проверить снова».",
                color = TextSecondary,
                fontSize = 20.sp,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Если вы уже оплачивали, выйдите и войдите той почтой, что указали при оплате.",
                color = TextSecondary.copy(alpha = 0.85f),
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(24.dp))
            // The recheck button gets the larger weight, so it is wider than the logout button
            // next to it.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                TvRemoteButton(
                    title = "Проверить снова",
                    subtitle = null,
                    onClick = onRefresh,
                    primary = true,
                    requester = refreshFocus,
                    modifier = Modifier.weight(1.4f).height(64.dp),
                )
                TvRemoteButton(
                    title = "Выйти",
                    subtitle = null,
                    onClick = onLogout,
                    modifier = Modifier.weight(1.0f).height(64.dp),
                )
            }
        }

        Column(
            Modifier
                .weight(0.8f)
                .background(CardBg, RoundedCornerShape(24.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Encodes the order page so it can be opened with a phone camera.
            QrCodeImage(
                "https://vpn-order.example/order/",
                Modifier.size(300.dp),
                600,
            )
            Spacer(Modifier.height(14.dp))
            Text("Тарифы на телефоне", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("vpn-site.example/order", color = TextSecondary, fontSize = 16.sp)
        }
    }
}

/**
 * Home screen for a subscribed user. It shows either the server picker in place of everything
 * else, or the status line, the selected server and three buttons. The picker flag uses
 * rememberSaveable, so an open picker survives configuration changes.
 */
@Composable
private fun TvSimpleHome(
    model: TvVpnViewModel,
    state: VPNConnectionState,
    elapsed: Int,
    plan: String?,
    selectedId: String?,
    selectedTitle: String?,
    list: List<VPNLocation>,
    isConfigReady: Boolean
) {
    val connected = state is VPNConnectionState.Connected
    val busy = state is VPNConnectionState.Connecting
    var picker by rememberSaveable { mutableStateOf(false) }
    val primaryFocus = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }

    // Back closes the picker only while it is open; otherwise this handler is disabled and Back
    // goes to the system.
    BackHandler(enabled = picker) { picker = false }

    // Keys include selectedId and the list size, so focus is placed again after a selection or
    // when the server list loads, not only when the picker opens or closes.
    LaunchedEffect(picker, selectedId, list.size) {
        runCatching { if (picker) pickerFocus.requestFocus() else primaryFocus.requestFocus() }
    }

    if (picker) {
        TvServerPicker(
            servers = list,
            selectedId = selectedId,
            requester = pickerFocus,
            onSelect = {
                model.selectLocation(it)
                picker = false
            },
            onBack = { picker = false },
        )
        // Returning here means the home buttons are not composed while the picker is open, so
        // primaryFocus is detached until the picker closes.
        return
    }

    // Connected and connecting win over an error; when idle, isConfigReady chooses between the
    // normal idle text and a message that the install is incomplete. For example, 3725 elapsed
    // seconds show as 1:02:05 after the connected prefix.
    val status = when {
        connected -> "Защищено · ${formatDuration(elapsed)}"
        busy -> "Подключение…"
        state is VPNConnectionState.Error -> "Ошибка подключения"
        isConfigReady -> "Не подключено"
        else -> "Приложение установлено не полностью"
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 80.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Vulpine TV", color = Accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(status, color = TextPrimary, fontSize = 42.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        (state as? VPNConnectionState.Error)?.message?.takeIf { it.isNotBlank() }?.let { errorText ->
            Spacer(Modifier.height(6.dp))
            // Error detail appears only for an Error state with a non-blank message, capped at
            // three lines.
            Text(errorText, color = Danger, fontSize = 18.sp, textAlign = TextAlign.Center, maxLines = 3)
        }
        Spacer(Modifier.height(8.dp))
        // Falls back to an automatic label when no location is selected.
        Text("Сервер · ${selectedTitle ?: "Авто"}", color = TextSecondary, fontSize = 20.sp)

        Spacer(Modifier.height(30.dp))

        Column(
            Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .background(CardBg, RoundedCornerShape(24.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The same button disconnects while a connection is still in progress, and one toggle
            // handler serves both labels.
            val buttonTitle = if (connected || busy) "Отключить" else "Подключить"
            // Stays enabled while connected or connecting even if the config is not ready, so an
            // active or starting tunnel can always be stopped.
            TvRemoteButton(
                title = buttonTitle,
                subtitle = if (isConfigReady) "Нажмите OK" else "Проверьте установку приложения",
                onClick = model::toggleVpn,
                primary = true,
                enabled = isConfigReady || connected || busy,
                requester = primaryFocus,
                modifier = Modifier.fillMaxWidth().height(82.dp),
            )

            // Counts only healthy locations, which matches what the picker lists.
            val healthy = list.count { it.isHealthy }
            TvRemoteButton(
                title = "Сменить сервер",
                subtitle = "$healthy доступно",
                onClick = { picker = true },
                modifier = Modifier.fillMaxWidth().height(68.dp),
            )

            TvRemoteButton(
                title = "Выйти из аккаунта",
                subtitle = null,
                onClick = model::logout,
                modifier = Modifier.fillMaxWidth().height(62.dp),
            )
        }
    }
}

/**
 * Lists only healthy servers. selectedIndex decides which row gets the focus requester, so the
 * remote lands on the current server; when the selection is unknown or unhealthy, indexOfFirst
 * gives -1, which is raised to 0, the first row. With no healthy servers the requester goes to a
 * Back button instead, so focus still has a target.
 */
@Composable
private fun TvServerPicker(
    servers: List<VPNLocation>,
    selectedId: String?,
    requester: FocusRequester,
    onSelect: (VPNLocation) -> Unit,
    onBack: () -> Unit,
) {
    val available = servers.filter { it.isHealthy }
    val selectedIndex = available.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
    // The list opens at the selected row, so that row is composed and can take the focus.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Выберите сервер", color = TextPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Стрелки — выбор · OK — применить · Back — назад", color = TextSecondary, fontSize = 16.sp)
        Spacer(Modifier.height(20.dp))

        if (available.isEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(CardBg, RoundedCornerShape(20.dp))
                    .padding(28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Список серверов пока недоступен", color = TextPrimary, fontSize = 22.sp)
                Spacer(Modifier.height(16.dp))
                TvRemoteButton(
                    title = "Назад",
                    subtitle = null,
                    onClick = onBack,
                    requester = requester,
                    modifier = Modifier.widthIn(min = 260.dp)
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by location id so each keeps its own state if the list reorders;
                // only the row at selectedIndex receives the requester.
                itemsIndexed(available, key = { _, location -> location.id }) { index, location ->
                    val selected = location.id == selectedId
            TvRemoteButton(
                title = if (selected) "${location.displayTitle} ✓" else location.displayTitle,
                subtitle = "${location.city.ifBlank { location.flag }} · ${locationPing(location)}",
                onClick = { onSelect(location) },
                primary = selected,
                modifier = Modifier.fillMaxWidth().height(74.dp),
                requester = if (index == selectedIndex) requester else null,
            )
                }
            }
        }
    }
}

/**
 * Shared remote-friendly button that tracks its own focus through onFocusChanged. When focused it
 * grows by 3.5 percent and draws a 3 dp white border, and non-primary buttons also switch to a
 * lighter fill. The optional requester lets callers move focus onto it from a LaunchedEffect.
 */
@Composable
fun TvRemoteButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    requester: FocusRequester? = null,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // Animates between 1 and 1.035 instead of jumping, so focus moving along a column of buttons
    // looks smooth.
    val scale by animateFloatAsState(if (focused) 1.035f else 1f, label = "remote-focus")
    // The border comes after graphicsLayer in the modifier chain, so the outline scales together
    // with the button.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                // Primary buttons keep the accent fill even when focused, so for them only the
                // scale and the border show focus.
                primary -> Accent
                focused -> FocusedButton
                else -> SecondaryButton
            },
            disabledContainerColor = SecondaryButton.copy(alpha = 0.55f),
        ),
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                title,
                color = Color.White,
                fontSize = if (primary) 23.sp else 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // A null or blank subtitle is skipped together with its spacer, so buttons without one
            // stay vertically centred.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Formats connected seconds as zero-padded minutes and seconds, adding hours only when there is at
 * least one: 125 gives 02:05, while 3725 gives 1:02:05. Minutes never exceed 59 because they come
 * from the remainder after whole hours are removed.
 */
private fun formatDuration(seconds: Int): String {
    val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
